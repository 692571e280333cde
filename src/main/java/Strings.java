import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/*
 * The framework's one static class: it owns the game Canvas and hands its key presses, releases,
 * soft-key commands and painting to the MIDlet; it reads texts, data, images and config values,
 * keeps record stores, the soft-key bar, key mapping and the music.
 *
 * Resource files on the class path:
 *    /text/<bank>.txt   line i is text (bank << 16) | i, UTF-8;
 *    /data/<id>.hex     a data resource as hex byte pairs, '#' starts a comment;
 *    /img/<id>.png      an image;
 *    /sound/<id>.mid    a tune.
 * Config value n is the application property "Config-n" of the JAD or the manifest.
 */
public final class Strings
{
	/** The global animation clock that GameMidlet advances by each frame's time. */
	public static final class Animator
	{
		public int time;

		public void advance(int ms)
		{
			time += ms;
		}
	}

	private static final class GameCanvas extends Canvas
	{
		GameCanvas()
		{
			setFullScreenMode(true);
		}

		protected void paint(Graphics g)
		{
			if (midlet == null)
				return;
			g.setClip(0, 0, getWidth(), getHeight());
			// the soft-key bar shows only this screen's labels; the game's screens paint over it
			g.setColor(0);
			g.fillRect(0, getHeight() - barHeight(), getWidth(), barHeight());
			midlet.paint(g);
			g.setClip(0, 0, getWidth(), getHeight());
			paintSoftKeys(g);
		}

		protected void keyPressed(int keyCode)
		{
			int side = softKeySide(keyCode);
			if (side >= 0)
			{
				if (softKeys[side] != -1)
					midlet.handleKey(softKeys[side], 3);
				return;
			}
			midlet.handleKey(keyCode, 0);
		}

		protected void keyReleased(int keyCode)
		{
			if (softKeySide(keyCode) < 0)
				midlet.handleKey(keyCode, 1);
		}
	}

	// left and right soft keys (key codes of the host)
	private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
	// the shortest frame of the game loop, in ms
	private static final int FRAME_MS = 20;
	// predefined commands: id, label text, type (0 positive, 2 negative)
	private static final int[][] PREDEFINED = {
		{ 0, 0, 0 }, { 1, 1, 0 }, { 2, 3, 0 }, { 5, 7, 2 }, { 6, 4, 2 }, { 7, 6, 2 } };

	private static GameMidlet midlet;
	private static GameCanvas canvas;
	private static boolean active, loading, flag;
	private static int state, level;
	private static long lastFrame;
	private static final Animator animator = new Animator();
	private static final Hashtable texts = new Hashtable();
	private static final Hashtable pictures = new Hashtable();
	private static final Hashtable commands = new Hashtable();
	private static final int[] softKeys = { -1, -1 };
	private static Player music, sound;
	private static int musicVolume = 3, soundVolume = 3;

	private Strings()
	{
	}

	// ---------------------------------------------------------------- lifecycle

	public static void setMidlet(GameMidlet m)
	{
		midlet = m;
	}

	public static void setActive(boolean a)
	{
		active = a;
	}

	public static void init()
	{
		for (int i = 0; i < PREDEFINED.length; i++)
			register(PREDEFINED[i][0], PREDEFINED[i][1], null, PREDEFINED[i][2]);
		getCanvas();
		Display.getDisplay(midlet).setCurrent(canvas);
	}

	private static Canvas getCanvas()
	{
		if (canvas == null)
			canvas = new GameCanvas();
		return canvas;
	}

	/** 0 paused, 1 resumed, 2 running: painting stops while paused. */
	public static void setState(int s)
	{
		state = s;
		active = s != 0;
	}

	/** Asks for a repaint; a frame lasts at least FRAME_MS, the rest of it is slept. */
	public static void repaint()
	{
		if (canvas != null && active)
			canvas.repaint();
		long wait = lastFrame + FRAME_MS - System.currentTimeMillis();
		try
		{
			if (wait > 0)
				Thread.sleep(wait);
		}
		catch (InterruptedException e)
		{
		}
		lastFrame = System.currentTimeMillis();
	}

	public static Animator getAnimator()
	{
		return animator;
	}

	public static void suspend()
	{
		active = false;
	}

	public static void stopAll()
	{
		stopMusic();
		close(sound);
		sound = null;
	}

	public static void release()
	{
		texts.clear();
		pictures.clear();
		active = false;
	}

	public static void setFlag(boolean f)
	{
		flag = f;
	}

	/** Drops the soft keys and any loading state left by a screen that closed. */
	public static void reset()
	{
		clearCommands();
		loading = false;
	}

	public static HighScores createHighScores()
	{
		return new HighScores();
	}

	public static TrialManager createController()
	{
		return new TrialManager();
	}

	// ---------------------------------------------------------------- screen

	public static int width()
	{
		return getCanvas().getWidth();
	}

	public static int height()
	{
		return getCanvas().getHeight();
	}

	/** Width of the area above the soft-key bar. */
	public static int getCenterX()
	{
		return width();
	}

	/** Height of the area above the soft-key bar. */
	public static int getCenterY()
	{
		return height() - barHeight();
	}

	public static int barHeight()
	{
		return Font.getDefaultFont().getHeight() + 4;
	}

	// ---------------------------------------------------------------- texts

	public static String get(int id)
	{
		if (id == -1)
			return null;
		if (id == -2)
			return "";
		String[] bank = loadBank(id >>> 16);
		int index = id & 0xffff;
		return bank != null && index < bank.length ? bank[index] : null;
	}

	private static String[] loadBank(int bank)
	{
		Integer key = new Integer(bank);
		String[] lines = (String[]) texts.get(key);
		if (lines == null)
		{
			byte[] data = readResource("/text/" + bank + ".txt");
			if (data == null)
				return null;
			String all;
			try
			{
				all = new String(data, "UTF-8");
			}
			catch (Exception e)
			{
				all = new String(data);
			}
			int count = 1;
			for (int i = 0; i < all.length(); i++)
				if (all.charAt(i) == '\n')
					count++;
			lines = new String[count];
			int start = 0;
			for (int i = 0; i < count; i++)
			{
				int end = all.indexOf('\n', start);
				if (end < 0)
					end = all.length();
				String line = all.substring(start, end);
				if (line.endsWith("\r"))
					line = line.substring(0, line.length() - 1);
				lines[i] = line;
				start = end + 1;
			}
			texts.put(key, lines);
		}
		return lines;
	}

	/** Puts args[n] in place of each {n}; a null pattern gives "". */
	public static String format(String pattern, String[] args)
	{
		if (pattern == null)
			return "";
		StringBuffer out = new StringBuffer();
		int i = 0;
		while (i < pattern.length())
		{
			char c = pattern.charAt(i);
			int close = c == '{' ? pattern.indexOf('}', i) : -1;
			if (close > i + 1)
			{
				try
				{
					int n = Integer.parseInt(pattern.substring(i + 1, close));
					if (n >= 0 && n < args.length)
					{
						out.append(args[n]);
						i = close + 1;
						continue;
					}
				}
				catch (NumberFormatException e)
				{
				}
			}
			out.append(c);
			i++;
		}
		return out.toString();
	}

	/** Switches the text set: texts and pictures are read anew. */
	public static void setLevel(int l)
	{
		level = l;
		texts.clear();
		pictures.clear();
	}

	public static String getConfig(int key)
	{
		if (midlet == null)
			return null;
		String value = midlet.getAppProperty("Config-" + key);
		return value == null ? null : value.trim();
	}

	// ---------------------------------------------------------------- records

	public static byte[] loadRecord(String name)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(name, false);
			return rs.getNumRecords() > 0 ? rs.getRecord(rs.getNextRecordID() - 1) : null;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			closeStore(rs);
		}
	}

	/** Keeps data as the one record of the store name; flag is passed by the callers and unused. */
	public static void saveRecord(String name, byte[] data, int flag)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() > 0)
				rs.setRecord(rs.getNextRecordID() - 1, data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);
		}
		catch (Exception e)
		{
		}
		finally
		{
			closeStore(rs);
		}
	}

	private static void closeStore(RecordStore rs)
	{
		try
		{
			if (rs != null)
				rs.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	// ---------------------------------------------------------------- resources

	public static byte[] loadBytes(int id)
	{
		byte[] text = readResource("/data/" + id + ".hex");
		if (text == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int high = -1;
		boolean comment = false;
		for (int i = 0; i < text.length; i++)
		{
			char c = (char) text[i];
			if (c == '\n')
				comment = false;
			else if (c == '#')
				comment = true;
			if (comment)
				continue;
			int digit = Character.digit(c, 16);
			if (digit < 0)
				continue;
			if (high < 0)
				high = digit;
			else
			{
				out.write((high << 4) | digit);
				high = -1;
			}
		}
		return out.toByteArray();
	}

	public static Image loadImage(int id)
	{
		if (id == -1)
			return null;
		Image img = (Image) pictures.get(new Integer(id));
		if (img != null)
			return img;
		try
		{
			return Image.createImage("/img/" + id + ".png");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** Registers picture id from the picture table, so loadImage(id) answers it. */
	public static void setPicture(int type, int id, Image img, int flag)
	{
		if (img == null)
			pictures.remove(new Integer(id));
		else
			pictures.put(new Integer(id), img);
	}

	public static void releaseMemory()
	{
		System.gc();
	}

	/** A multi-step build starts: its progress bar shows no soft keys. */
	public static void beginLoading()
	{
		loading = true;
		clearCommands();
	}

	private static byte[] readResource(String path)
	{
		InputStream in = Strings.class.getResourceAsStream(path);
		if (in == null)
			return null;
		try
		{
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0)
				all.write(buf, 0, n);
			return all.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	// ---------------------------------------------------------------- keys and soft keys

	/** Maps a key code to the keypad code of its action: 50 up, 52 left, 53 fire, 54 right, 56 down. */
	public static int keyAction(int keyCode)
	{
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
			return keyCode;
		int action = 0;
		try
		{
			action = getCanvas().getGameAction(keyCode);
		}
		catch (Exception e)
		{
		}
		switch (action)
		{
		case Canvas.UP:
			return Canvas.KEY_NUM2;
		case Canvas.LEFT:
			return Canvas.KEY_NUM4;
		case Canvas.FIRE:
			return Canvas.KEY_NUM5;
		case Canvas.RIGHT:
			return Canvas.KEY_NUM6;
		case Canvas.DOWN:
			return Canvas.KEY_NUM8;
		}
		return keyCode;
	}

	/** Defines command cmd: its label text, icon and type (0 positive, 2 negative). */
	public static void register(int cmd, int textId, Image icon, int type)
	{
		commands.put(new Integer(cmd), new Object[] { new Integer(textId), icon, new Integer(type) });
	}

	/** The type that command cmd was registered with. */
	public static int commandType(int cmd)
	{
		Object[] c = (Object[]) commands.get(new Integer(cmd));
		return c == null ? -1 : ((Integer) c[2]).intValue();
	}

	public static void clearCommands()
	{
		softKeys[0] = softKeys[1] = -1;
		repaint();
	}

	/** Shows cmd on the soft key of its type (left positive, right negative), else on the free one. */
	public static void addSoftKey(int cmd, int flag)
	{
		int side = commandType(cmd) == 2 ? 1 : 0;
		if (softKeys[side] != -1)
			side = 1 - side;
		softKeys[side] = cmd;
		repaint();
	}

	private static int softKeySide(int keyCode)
	{
		if (keyCode == SOFT_LEFT)
			return 0;
		if (keyCode == SOFT_RIGHT)
			return 1;
		return -1;
	}

	private static void paintSoftKeys(Graphics g)
	{
		int w = width(), h = height(), bar = barHeight();
		for (int side = 0; side < 2; side++)
		{
			Object[] c = (Object[]) commands.get(new Integer(softKeys[side]));
			if (softKeys[side] == -1 || c == null)
				continue;
			int x = side == 0 ? 2 : w - 2;
			int anchor = (side == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BOTTOM;
			Image icon = (Image) c[1];
			String label = get(((Integer) c[0]).intValue());
			if (icon != null)
				g.drawImage(icon, x, h - 2, anchor);
			else if (label != null)
			{
				Font f = Font.getDefaultFont();
				g.setFont(f);
				int lw = f.stringWidth(label) + 4;
				g.setColor(0);
				g.fillRect(side == 0 ? 0 : w - lw, h - bar, lw, bar);
				g.setColor(0xffffff);
				g.drawString(label, x, h - 2, anchor);
			}
		}
	}

	// ---------------------------------------------------------------- sound

	public static void playMusic(int id, int loops)
	{
		stopMusic();
		if (musicVolume > 0)
			music = play(id, loops, musicVolume);
	}

	public static void stopMusic()
	{
		close(music);
		music = null;
	}

	public static void playSound(int id)
	{
		close(sound);
		sound = soundVolume > 0 ? play(id, 1, soundVolume) : null;
	}

	/** Music level 0 (off) to 3 (full). */
	public static void setMusicVolume(int l)
	{
		musicVolume = l;
		if (l == 0)
			stopMusic();
	}

	/** Sound level 0 (off) to 3 (full). */
	public static void setSoundVolume(int l)
	{
		soundVolume = l;
	}

	private static Player play(int id, int loops, int volume)
	{
		InputStream in = Strings.class.getResourceAsStream("/sound/" + id + ".mid");
		if (in == null)
			return null;
		try
		{
			Player p = Manager.createPlayer(in, "audio/midi");
			p.realize();
			p.setLoopCount(loops);
			VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
			if (vc != null)
				vc.setLevel(volume * 100 / 3);
			p.start();
			return p;
		}
		catch (Throwable e)
		{
			return null;
		}
	}

	private static void close(Player p)
	{
		try
		{
			if (p != null)
				p.close();
		}
		catch (Throwable e)
		{
		}
	}
}
