import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps one best score per topic and shows it through a topic menu (screen 0) and a score view
 * (screen 1); the score tables are static, so a second instance replaces them.
 */
public final class HighScores {
	private boolean landscape, needsReload = false;
	private Dialog screen;
	private Dialog[] screens;
	private int[] nextStates;

	private static String[][] labels; // contents of each score topic
	private static int[][][] scores; // 0-topic, 1-rank, 2-value
	private static int[]     state;  // 0-entryCount, 1-rankCount, 2-topic, 3-currentScreen, 4-rank

	public HighScores()
	{
		state = new int[5];
		String[][] topics = GameMidlet.getInstance().loadLabels();
		state[0] = topics.length;

		// one rank per topic
		state[1] = 1;

		// Sized as [topic][2][rankCount]; with one rank per topic this is [topics][2][1], and slot
		// 1 only holds a displaced entry.
		scores = new int[state[0]][2][state[1]];
		// Load must follow the allocation above, since it writes into that array and reads
		// state[0] and state[1].
		loadScores();
	}

	public final int submitScore (int topic, int[] value, String name)
	{
		state[2] = topic; // topic
		// Returns 1 for a new best, or -1 when the value does not beat the stored one; the result
		// is also kept in state[4].
		return (state[4] = insertScore(state[2], value));
	}

	public final boolean setOrientation (int orientation)
	{
		landscape = orientation == 1;

		// With a single topic, or in landscape, the topic menu is skipped and the score view opens
		// directly.
		if (state[0] == 1 || landscape)
			state[3] = 1;
		else
			state[3] = 0;

		return true;
	}

	public final int handleInput (int elapsed)
	{
		// redraw on every input
		GameMidlet.requestRedraw();

		int status = 0;
		if (screens == null)
			createScreens();

		// A changed screen or a pending reload rebuilds and reopens it; otherwise the key goes to
		// the open screen.
		if (screen != screens[state[3]] || needsReload)
		{
			screen = screens[state[3]];
			needsReload = false;

			if (state[3] == 1)
			{
				// Back from the score view returns to the menu only where the menu exists;
				// otherwise it leaves the high scores.
				if (!landscape && state[0] > 1)
					nextStates[1] = 0;
				else
					// exit after looking at scores
					nextStates[1] = -7;
				// get label of current topic for title
				screen.addLabel(labels[state[2]][0], (Image)null, 1);

				// list the ranks of the current topic
				String text = "";
				for (int i = 1; i <= 1; i++)
				{
					text += formatRank(state[2], i);
				}

				screen.addOption(0, 1, text, (Image[])null, -1);
				screen.setSize(Strings.width(), Strings.height());
				screen.setStyle(2);
			} // else we're looking at topics (menu), no need to reload

			screen.refresh();
		}
		else
		{
			int[] event;
			if ((event = screen.update(elapsed)) != null)
			{
				status = handleAction(event);
			}
		}

		return status;
	}

	public final void paint (Graphics g)
	{
		if (screen != null)
			screen.draw(g, 0, 0);
	}

	public final void handleKey (int keyCode, int type)
	{
		if (screen != null)
			screen.handleKey(keyCode, type);
	}

   public final int[] getScoreEntry (int topic, int rank)
	{
		return scores[topic][rank-1];
	}

	private int insertScore (int topic, int[] value)
	{
		int rank = 2;
		// Only one value is kept per entry, so a value array longer than one throws an index
		// error.
		int[] entry = new int[1];
		for (int i = 0; i < value.length; i++)
		{
			entry[i] = value[i];
		}

		// Ties with the stored best are rejected, so a score must strictly exceed it; with
		// all-zero stored scores, zero or negative values never rank.
		if (entry[0] <= scores[topic][0][0])
			return -1;

		// Runs exactly once; after the early return above, the first branch always applies and
		// rank becomes 1.
		for (int i = 0; i >= 0; i--)
		{
			if (entry[0] > scores[topic][0][0])
			{
				// shift the previous best down
				scores[topic][1] = scores[topic][0];
				rank--;
				scores[topic][0] = entry;
				break;
			}
			if (entry[0] <= scores[topic][0][0])
			{
				scores[topic][1] = entry;
				break;
			}
		}

		saveScores();

		return rank;
	}

	private static String formatRank (int topic, int rank)
	{
		String text = rank + ". ";
		for (int i = 0; i < 1; i++)
		{
			// The stored score is passed as an index to getLabel, so what is shown depends on the
			// subclass's label lookup.
			text += GameMidlet.getInstance().getLabel(scores[state[2]][rank - 1][0]);
			if (rank != 0)
				text += " ";
		}

		return text;
	}

	public final String getTitle()
	{
		return Strings.get(16);
	}

	private static void saveScores()
	{
		try
		{
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DataOutputStream     dataOut = new DataOutputStream(bytesOut);
         
			// Only slot 0 of each topic is written, in topic order; loadScores must read the same
			// order and count.
			for (int i = 0; i < state[0]; i++)
			{
				for (int j = 0; j < 1; j++)
				{
					for (int k = 0; k < state[1]; k++)
					{
						dataOut.writeInt(scores[i][j][k]);
					}
				}
			}

			// The streams are closed after the record is saved; any failure is ignored and the
			// scores stay only in memory.
			Strings.saveRecord("hs", bytesOut.toByteArray(), 0);
			dataOut.close();
			bytesOut.close();
		}
		catch (Exception e)
		{
		}
	}

	private static void loadScores()
	{
		try
		{
			byte[] data;
			// With no record the scores stay zero; a shorter record stops reading part way,
			// leaving the rest as already filled.
			if ((data = Strings.loadRecord("hs")) != null)
			{
				ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
				DataInputStream     dataIn = new DataInputStream(bytesIn);
				
				for (int i = 0; i < state[0]; i++)
				{
					for (int j = 0; j < 1; j++)
					{
						for (int k = 0; k < state[1]; k++)
						{
							scores[i][j][k] = dataIn.readInt();
						}
					}
				}

				dataIn.close();
				bytesIn.close();
			}
		}
		catch (Exception e)
		{
		}
	}

	private void createScreens()
	{
		// get scores topics
		labels = GameMidlet.getInstance().loadLabels();

		screens = new Dialog[2];
		nextStates = new int[2];

		// if there's more than one score, then show topics menu
		if (state[0] != 1)
		{
			screens[0] = GameMidlet.getInstance().createScreen();
			// leave the high scores from the topics menu
			nextStates[0] = -7;
			screens[0].init(0, state[0], 0);
			screens[0].addLabel(Strings.get(16), (Image)null, 1);

			for (int i = 0; i < state[0]; i++)
			{
				screens[0].addOption(i, 0, labels[i][0], (Sprite)null, i);
			}

			screens[0].setCommand(0, 0);
			screens[0].setCommand(5, 1);
			screens[0].setSize(Strings.width(), Strings.height());
			screens[0].setStyle(2);
		}

		screens[1] = GameMidlet.getInstance().createScreen();
		screens[1].init(1, 1, 0);
		screens[1].setCommand(5, 1);
	}

	private int handleAction (int[] event)
	{
		int retval = 0;
		if (event[0] == 0)
		{
			if (event[1] == 5)
			{
				// Command 5 is the back command set on both screens; moving to the sentinel ends the
				// high scores and drops the screens so they are rebuilt next time.
				state[3] = nextStates[state[3]];
				if (state[3] == -7)
				{
					// we're done
					retval = 1;
					// release the screens
					screen = null;
					screens = null;
				}
			}
		}
		else if (event[0] == 1 && state[3] == 0)
		{
			// A menu item's id is its topic index, set by addOption in createScreens.
			state[2] = event[1];
			state[3] = 1;
		}

		return retval;
	}

	public final void clearScores()
	{
		for (int i = 0; i < state[0]; i++)
		{
			for (int j = 0; j < 1; j++)
			{
				for (int k = 0; k < state[1]; k++)
				{
					scores[i][j][k] = 0;
				}
			}
		}

		saveScores();
	}
}
