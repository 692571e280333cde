import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Frame-based sprite. A sprite is an array of frames; each frame is a short[] that gives the
 * frame's size, hotspot, duration, the place of its picture in the art, and a list of point
 * records that the game reads (collision boxes, icon anchors, map extents).
 *
 * Sprite file /sprite/<id>.txt (decimal resource id, plain ASCII text). '#' starts a comment to
 * the end of the line, blank lines are ignored, numbers are decimal and may be negative
 * (-32768..32767). Two kinds of line:
 *    frame <w> <h> <anchorX> <anchorY> <ms> <srcX> <srcY>
 *        starts a new frame: size w x h, hotspot (anchorX, anchorY) measured from the frame's
 *        top-left corner, shown for ms milliseconds when animated, taken from the rectangle at
 *        (srcX, srcY) of the picture /img/<id>.png.
 *    point <kind> <x> <y> <w> <h>
 *        adds a record to the frame above it, in file order. x, y are relative to the hotspot.
 *        kind 0 = collision box, 7/8 = item icon anchors, other kinds = plain points. Some
 *        callers read records by position and as plain numbers (the map extents of GameScreen
 *        slots 4-7), so give every frame those callers can select the records they read.
 * A missing file gives no sprite (load returns null); a sprite built from missing data has one
 * blank 0x0 frame without records (its data is padded with zeros). A missing picture draws
 * nothing.
 * Example:
 *    frame 16 16 8 15 100 0 0
 *    point 0 -6 -12 12 12
 *    frame 16 16 8 15 100 16 0
 *
 * Frame data in memory (one short[] per frame, what getFrameData() returns):
 *    [0] [1]  picture id, high and low 16 bits (-1 = no picture)
 *    [2] [3]  srcX, srcY
 *    [4] [5]  w, h
 *    [6] [7]  anchorX, anchorY
 *    [8]      ms
 *    [9]      n = record count (= getDataOffset())
 *    then n records of 5 shorts: kind, x, y, w, h
 *
 * Map layout blob (Sprite.coordinate): point i is 4 bytes at offset 4*i, big-endian signed 16-bit
 * x then signed 16-bit y. No header.
 *
 * Animation: a play starts at the frame chosen by setFrame/configure and runs to the last frame,
 * each frame for its ms. It is repeated `plays` times (less than 1 = endlessly); after that
 * isDone() is true and the sprite rests on the start frame (rewind) or on the last frame.
 * A new sprite plays endlessly; setFrame(int) keeps the play mode set by configure.
 */

public class Sprite
{
	private static final int IMAGE_HI = 0, IMAGE_LO = 1, SRC_X = 2, SRC_Y = 3, WIDTH = 4,
	                         HEIGHT = 5, ANCHOR_X = 6, ANCHOR_Y = 7, DURATION = 8;
	private static final int DATA_OFFSET = 9;
	// frame of missing data: no picture, 0x0, no records, then zeros so that callers reading
	// fixed records without checking the count (map extents, HUD bar) read 0
	private static final short[] BLANK = new short[DATA_OFFSET + 1 + 4 * 5];

	// loaded pictures by id; NONE marks an id without a picture
	private static Hashtable images = new Hashtable();
	private static final Object NONE = new Object();

	static
	{
		BLANK[IMAGE_HI] = BLANK[IMAGE_LO] = -1;
	}

	private short[][] frames;
	private Image[]   art;
	private boolean   artLoaded;
	private int       frame, first, time, plays;
	private boolean   rewind, done;

	// loadNow: true loads the pictures now, false on the first draw
	public Sprite(short[][] data, boolean loadNow)
	{
		int n = data == null ? 0 : data.length;
		frames = new short[Math.max(n, 1)][];
		for (int i = 0; i < frames.length; i++)
		{
			// missing frames (absent resources, id -1) are blank
			frames[i] = (i < n && data[i] != null && data[i].length > DATA_OFFSET) ? data[i] : BLANK;
		}
		art = new Image[frames.length];
		if (loadNow)
		{
			loadArt();
		}
	}

	public Sprite(short[] data, boolean loadNow)
	{
		this(new short[][] {data}, loadNow);
	}

	// Global set-up: forgets the loaded pictures.
	public static void initialize()
	{
		images = new Hashtable();
	}

	// All frames of sprite resource id, null when absent or unreadable.
	public static short[][] load(int id)
	{
		if (id == -1)
		{
			return null;
		}
		InputStream in = Sprite.class.getResourceAsStream("/sprite/" + id + ".txt");
		if (in == null)
		{
			return null;
		}
		try
		{
			return parse(readAll(in), id);
		}
		catch (Exception e)
		{
			System.out.println("Sprite " + id + ": " + e);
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

	// First frame of each resource, null entries for absent ones.
	public static short[][] loadFrames(int[] ids)
	{
		short[][] data = new short[ids.length][];
		for (int i = 0; i < ids.length; i++)
		{
			data[i] = loadFrame(ids[i]);
		}
		return data;
	}

	// First frame of resource id, null when absent.
	public static short[] loadFrame(int id)
	{
		short[][] data = load(id);
		return data == null ? null : data[0];
	}

	// Frames frame..frame+n-1 of resource id side by side in one image (transparent background),
	// null when the sprite, the frames or the picture are absent.
	public static Image create(int id, int frame, int n)
	{
		short[][] data = load(id);
		if (data == null || n < 1 || frame < 0 || frame + n > data.length)
		{
			return null;
		}
		int w = 0, h = 0;
		for (int i = frame; i < frame + n; i++)
		{
			w += data[i][WIDTH];
			h = Math.max(h, data[i][HEIGHT]);
		}
		Image img = image(id);
		if (img == null || w <= 0 || h <= 0)
		{
			return null;
		}
		int[] rgb = new int[w * h];
		int x = 0;
		int[] r = new int[4];
		for (int i = frame; i < frame + n; i++)
		{
			short[] f = data[i];
			int dx = region(img, f, r);
			if (r[2] > 0 && r[3] > 0)
			{
				img.getRGB(rgb, (r[1] - f[SRC_Y]) * w + x + dx, w, r[0], r[1], r[2], r[3]);
			}
			x += f[WIDTH];
		}
		return Image.createRGBImage(rgb, w, h, true);
	}

	// X (x true) or Y of point number `point` in a map layout blob; 0 when outside it.
	public static int coordinate(byte[] layout, int point, boolean x)
	{
		int p = point * 4 + (x ? 0 : 2);
		if (layout == null || point < 0 || p + 1 >= layout.length)
		{
			return 0;
		}
		return (layout[p] << 8) | (layout[p + 1] & 0xff);
	}

	// Selects the frame (wrapping around the frame count) and restarts the animation clock there.
	public void setFrame(int f)
	{
		int n = frames.length;
		frame = first = ((f % n) + n) % n;
		time = 0;
		done = false;
	}

	// Selects frame f and plays from it `plays` times (-1 = endlessly), see configure.
	public void setFrame(int f, int plays, boolean rewind)
	{
		configure(f, plays, rewind);
	}

	// Play mode: start at frame `start`, play `plays` times (less than 1 = endlessly); when done,
	// rest on frame `start` (rewind) or on the last frame.
	public void configure(int start, int plays, boolean rewind)
	{
		this.plays = plays;
		this.rewind = rewind;
		setFrame(start);
	}

	public int getFrame()
	{
		return frame;
	}

	public int getFrameCount()
	{
		return frames.length;
	}

	public int getWidth()
	{
		return frames[frame][WIDTH];
	}

	public int getHeight()
	{
		return frames[frame][HEIGHT];
	}

	public int getAnchorX()
	{
		return frames[frame][ANCHOR_X];
	}

	public int getAnchorY()
	{
		return frames[frame][ANCHOR_Y];
	}

	public short[] getFrameData()
	{
		return frames[frame];
	}

	public int getDataOffset()
	{
		return DATA_OFFSET;
	}

	// Draws the current frame with its hotspot at x, y; nothing when it has no picture.
	public void draw(Graphics g, int x, int y)
	{
		if (!artLoaded)
		{
			loadArt();
		}
		Image img = art[frame];
		if (img == null)
		{
			return;
		}
		short[] f = frames[frame];
		int[] r = new int[4];
		int dx = region(img, f, r);
		if (r[2] > 0 && r[3] > 0)
		{
			g.drawRegion(img, r[0], r[1], r[2], r[3], 0,
			             x - f[ANCHOR_X] + dx, y - f[ANCHOR_Y] + (r[1] - f[SRC_Y]), Graphics.TOP | Graphics.LEFT);
		}
	}

	// Advances the animation clock by ms.
	public void update(int ms)
	{
		setTime(time + ms);
	}

	// Sets the animation clock: ms since the start of the play.
	public void setTime(int ms)
	{
		time = Math.max(ms, 0);
		int cycle = 0;
		for (int i = first; i < frames.length; i++)
		{
			cycle += frames[i][DURATION];
		}
		if (plays < 1 && cycle > 0)
		{
			time %= cycle;
		}
		done = plays > 0 && time >= cycle * plays;
		if (done)
		{
			frame = rewind ? first : frames.length - 1;
		}
		else if (cycle > 0)
		{
			int t = time % cycle;
			frame = first;
			while (t >= frames[frame][DURATION])
			{
				t -= frames[frame][DURATION];
				frame++;
			}
		}
	}

	// True when a play with a play count has reached its end.
	public boolean isDone()
	{
		return done;
	}

	private void loadArt()
	{
		for (int i = 0; i < frames.length; i++)
		{
			short[] f = frames[i];
			art[i] = image((f[IMAGE_HI] << 16) | (f[IMAGE_LO] & 0xffff));
		}
		artLoaded = true;
	}

	// /img/<id>.png, null when absent
	private static Image image(int id)
	{
		if (id == -1)
		{
			return null;
		}
		Integer key = new Integer(id);
		Object img = images.get(key);
		if (img == null)
		{
			try
			{
				img = Image.createImage("/img/" + id + ".png");
			}
			catch (Exception e)
			{
				img = NONE;
			}
			images.put(key, img);
		}
		return img == NONE ? null : (Image) img;
	}

	// The frame's picture rectangle cut to the picture's bounds (drawRegion and getRGB refuse
	// anything outside): r = {x, y, w, h}; returns how far the left edge moved right.
	private static int region(Image img, short[] f, int[] r)
	{
		int x = f[SRC_X], y = f[SRC_Y];
		int x2 = Math.min(x + f[WIDTH], img.getWidth());
		int y2 = Math.min(y + f[HEIGHT], img.getHeight());
		r[0] = Math.max(x, 0);
		r[1] = Math.max(y, 0);
		r[2] = x2 - r[0];
		r[3] = y2 - r[1];
		return r[0] - x;
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException
	{
		byte[] buf = new byte[512];
		int len = 0, k;
		while ((k = in.read(buf, len, buf.length - len)) > 0)
		{
			len += k;
			if (len == buf.length)
			{
				byte[] b = new byte[len * 2];
				System.arraycopy(buf, 0, b, 0, len);
				buf = b;
			}
		}
		byte[] b = new byte[len];
		System.arraycopy(buf, 0, b, 0, len);
		return b;
	}

	private static short[][] parse(byte[] text, int id)
	{
		Vector list = new Vector();
		short[] f = null;
		int[] num = new int[7];
		int pos = 0, line = 0;
		while (pos < text.length)
		{
			int end = pos;
			while (end < text.length && text[end] != '\n')
			{
				end++;
			}
			line++;
			// split the line into a word and numbers, up to a '#'
			String word = null;
			int count = 0;
			int p = pos;
			while (p < end && text[p] != '#')
			{
				if (text[p] <= ' ')
				{
					p++;
					continue;
				}
				int s = p;
				while (p < end && text[p] > ' ' && text[p] != '#')
				{
					p++;
				}
				String t = new String(text, s, p - s);
				if (word == null)
				{
					word = t;
				}
				else if (count < num.length)
				{
					num[count++] = Integer.parseInt(t);
					if (num[count - 1] < -32768 || num[count - 1] > 32767)
					{
						throw new IllegalArgumentException("line " + line + ": number out of range");
					}
				}
				else
				{
					count++;
				}
			}
			pos = end + 1;

			if (word == null)
			{
				continue;
			}
			if (word.equals("frame") && count == 7)
			{
				f = new short[DATA_OFFSET + 1];
				f[IMAGE_HI] = (short) (id >> 16);
				f[IMAGE_LO] = (short) id;
				f[WIDTH] = (short) num[0];
				f[HEIGHT] = (short) num[1];
				f[ANCHOR_X] = (short) num[2];
				f[ANCHOR_Y] = (short) num[3];
				f[DURATION] = (short) num[4];
				f[SRC_X] = (short) num[5];
				f[SRC_Y] = (short) num[6];
				if (num[4] < 0)
				{
					throw new IllegalArgumentException("line " + line + ": negative duration");
				}
				list.addElement(f);
			}
			else if (word.equals("point") && count == 5 && f != null)
			{
				short[] grown = new short[f.length + 5];
				System.arraycopy(f, 0, grown, 0, f.length);
				for (int i = 0; i < 5; i++)
				{
					grown[f.length + i] = (short) num[i];
				}
				grown[DATA_OFFSET]++;
				f = grown;
				list.setElementAt(f, list.size() - 1);
			}
			else
			{
				throw new IllegalArgumentException("line " + line + ": bad line");
			}
		}
		if (list.size() == 0)
		{
			throw new IllegalArgumentException("no frames");
		}
		short[][] data = new short[list.size()][];
		list.copyInto(data);
		return data;
	}
}
