/*
 * Reads config entries 10 to 12 to decide whether a trial prompt runs, the link it offers, a delay
 * and a launch limit. It counts launches in the record "pc". update builds three dialogs on first
 * use, shows the one chosen by screenIndex and turns dialog events into a result. handleKey moves
 * between the dialogs. Opening the link or choosing event 6 ends the application.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrialManager implements Runnable {
	private Dialog screen;
	private Dialog[] screens;
	int screenIndex = 0;
	int pendingCount;
	int delayMillis;
	boolean exitRequested;
	private String linkValue;
	private int launchCount,
		    launchLimit;
	private boolean linkEnabled;
	private boolean enabled,
			finished;

	public TrialManager() {
		linkValue = Strings.getConfig(10);

		if (linkValue != null) {
			enabled = true;
		} else {
			enabled = false;
		}

		// A missing entry turns the prompt off; the value "nolink" keeps it but drops the link
		// option.
		if ("nolink".equals(linkValue)) {
			linkEnabled = false;
		} else {
			linkEnabled = true;
		}

		String val;
		// The config gives seconds, for example "5" gives 5000.
		if ((val = Strings.getConfig(11)) != null)
			delayMillis = Integer.parseInt(val) * 1000;

		if ((val = Strings.getConfig(12)) != null) {
			launchLimit = Integer.parseInt(val);
			if (launchLimit != 0) {
				// persistent launch counter
				byte[] bytes;
				// The count is kept in one signed byte and raised and saved on every launch. With
				// limit 3, the fourth launch makes it 4, over the limit, so screen 1 is shown
				// first.
				if ((bytes = Strings.loadRecord("pc")) != null)
					launchCount = bytes[0];
				else
					bytes = new byte[1];
				bytes[0] = (byte) (++launchCount);
				Strings.saveRecord("pc", bytes, 1);
				if (launchCount > launchLimit) {
					screenIndex = 1;
				}
			}
		}
	}

	public final boolean handleKey(int key) {
		if (!enabled)
			return false;

		// Key 2 returns to the first screen, or the over-limit screen 1; key 4 selects screen 2
		// and clears exitRequested.
		if (key == 2) {
			Strings.setFlag(false);
			if (launchCount > launchLimit)
				screenIndex = 1;
			else
				screenIndex = 0;
			return true;
		} else if (key == 4) {
			exitRequested = false;
			screenIndex = 2;
			return true;
		}

		return false;
	}

	public final void run() {
	}

	/**
	 * Returns 2 when the prompt is off, 4 when exit or back is chosen and 0 otherwise, including
	 * once finished.
	 */
	public final int update(int key) {
		if (!enabled)
			return 2;

		if (finished)
			return 0;

		int mode = 0;
		int[] ev;

		if (screens == null) {
			String msg1 = Strings.get(327725),
					msg2;

			if (launchLimit > 0) {
				// Remaining launches are limit minus count plus one: limit 3 on the first launch
				// gives 3.
				msg1 += ("\\n" + Strings.format(
							Strings.get(327726),
							new String[] { "" +
							(launchLimit - launchCount + 1) } ));
				if (launchCount > launchLimit)
					msg2 = Strings.get(327727);
				else
					msg2 = Strings.get(327728);
			} else {
				msg2 = Strings.get(327728);
			}

			String body1,
				body2;
			if (linkEnabled) {
				Strings.register(24, 327729, null, 0);
				body1 = msg2 + "\\n" + Strings.get(327730);
				body2 = Strings.get(327731);
			} else {
				body2 = Strings.get(327732);
				body1 = msg2 + "\\n" + body2;
			}

			screens = new Dialog[3];
			String head = Strings.get(327733);

			screens[0] = GameMidlet.instance.createScreen();
			screens[0].init(1, 2, 0);
			screens[0].addLabel(head, (Image) null, 1);
			screens[0].addOption(1, 1, msg1, (Image[]) null, 0);
			screens[0].layoutFlags[0] = 1;
			screens[0].setSize(Strings.getCenterX(), Strings.getCenterY(), false);

			screens[1] = GameMidlet.instance.createScreen();
			screens[1].init(1, 2, 0);
			screens[1].addLabel(head, (Image) null, 1);
			screens[1].addOption(1, 1, body1, (Image[]) null, 0);
			if (linkEnabled)
				screens[1].layoutFlags[0] = 24;
			screens[1].layoutFlags[1] = 6;
			screens[1].setSize(Strings.getCenterX(), Strings.getCenterY(), false);

			screens[2] = GameMidlet.instance.createScreen();
			screens[2].init(1, 2, 0);
			screens[2].addLabel(head, (Image) null, 1);
			screens[2].addOption(1, 1, body2, (Image[]) null, 0);
			if (linkEnabled)
				screens[2].layoutFlags[0] = 24;
			if (launchCount > launchLimit)
				screens[2].layoutFlags[1] = 6;
			else
				screens[2].layoutFlags[1] = 5;
			screens[2].setSize(Strings.getCenterX(), Strings.getCenterY(), false);
		}

		// A changed screen is only refreshed on this call; its events are read from the next call
		// on.
		if (screen == null || screen != screens[screenIndex]) {
			screen = screens[screenIndex];
			screen.refresh();
		} else if ((ev = screen.update(key)) != null) {
			if (ev[1] == 1) {
				exitRequested = true;
				mode = 4;
			} else if (ev[1] == 24) {
				GameMidlet.openLink(linkValue);
				finished = true;
			} else if (ev[1] == 5) {
				exitRequested = true;
				mode = 4;
			} else if (ev[1] == 6) {
				finished = true;
			}
		}

		// Leaving drops all dialogs, so the next update rebuilds them and starts on screen 0.
		if (mode != 0) {
			screenIndex = 0;
			Strings.reset();
			screen = null;
			screens = null;
		}

		if (finished) {
			try {
				// The finished early return above keeps this from running on later calls;
				// exceptions from it are ignored.
				GameMidlet.instance.destroyApp(false);
			} catch (Exception e) {
			}
		}

		return mode;
	}

	public final void paint(Graphics g) {
		if (!enabled || finished)
			return;

		if (screen != null)
			screen.draw(g, 0, 0);
	}

	public final void pointerPressed(int x, int y) {
		if (!enabled || finished)
			return;

		if (screen != null)
			screen.handleKey(x, y);
	}

	public final String getTitle() {
		if (!enabled)
			return null;
		return Strings.get(27);
	}
}
