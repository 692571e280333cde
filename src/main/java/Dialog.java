import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Dialog: a list or message box drawn with plain Graphics. It has an optional title (label), rows
 * (options, left/right list choosers, two-text rows and name input fields) and two soft-key
 * commands (layoutFlags[0] left, layoutFlags[1] right, -1 = none).
 *
 * Input arrives through handleKey(key, type): type 0 = key pressed (raw key code), 1 = released,
 * 3 = command. update(ms) returns the pending event, or null:
 *    {0, cmd}     one of the dialog's two commands was chosen
 *    {1, action}  the focused row with that action was activated (fire, or a positive command)
 *
 * Styles (setStyle, field style): 2 full-screen list (rows from the top), 3 full-screen message,
 * 4 popup, 5 popup with detail (4 and 5 are measured and centred by callers); other styles draw
 * like 3. Content shorter than the box is centred vertically except in style 2. A box as tall as
 * the screen keeps clear of the soft-key bar.
 * Texts may contain the two characters backslash+n as a line break (see wrap).
 */
public class Dialog
{
	// row kinds
	private static final int OPTION = 0, LIST = 1, DUAL = 2, INPUT = 3;

	// an icon state nobody has set: the icon then follows the focus (0 normal, 1 focused)
	private static final int UNSET = Integer.MIN_VALUE;

	private static final int PAD = 4, ROW_PAD = 2, GAP = 3, BAR_W = 4, TAP_MS = 1000;

	private static final int PANEL = 0xeef7ff, FRAME_OUT = 0x1f3f5f, FRAME_IN = 0x9fc7e7,
	                         TITLE = 0x4f7faf, FOCUS = 0x2f5f8f, FIELD = 0xffffff, MARK = 0xb8d4f0;

	// multi-tap letters of the keypad keys 0..9
	private static final String[] TAPS = {" 0", ".,-'1", "abc2", "def3", "ghi4", "jkl5", "mno6",
	                                      "pqrs7", "tuv8", "wxyz9"};

	// list arrows and their heights (tallest frame + 2), set by DCShop
	public static Sprite leftSprite, rightSprite, iconSprite;
	public static int leftHeight, rightHeight;

	// default fonts: focused row, plain rows, title
	public static OutlinedFont highlightStyle, plainStyle, labelStyle;
	private static OutlinedFont fallback;

	public int[] layoutFlags = {-1, -1};
	public int style;
	public int width, height;
	// id of the focused row, -1 when none
	public int selectedId = -1;

	private int gap;
	private OutlinedFont fontHigh, fontPlain, fontLabel;

	private String title;
	private Sprite titleSprite;
	private Image[] titleImages;
	private int titleAlign;
	private String[] titleLines;

	private Row[] rows = new Row[0];
	private int count;
	private int focus = -1, scroll;
	private int posX, posY;

	// layout results (offsets from the dialog's top-left corner)
	private boolean dirty = true;
	private int boxX, boxY, boxW, boxH, titleH, titleIW, viewY, viewH, contentH, innerW, lineH;

	private int[] event;
	private int clock, tapKey = -1, tapIndex, tapTime;

	private static final class Row
	{
		int kind, id, type, action, value, x, maxLen;
		String text, text2;
		String[] values, lines;
		Sprite icon, valueSprite;
		Image[] icons, valueImages;
		StringBuffer input;
		boolean pristine;
		// layout: position, height, icon size, value line height and value icon width
		int y, h, iw, ih, vh, vw;
	}

	// ---------------------------------------------------------------- building

	// Clears the dialog. type (0 menu, 1 message box) needs no handling of its own, as every row
	// carries its own type; maxItems = expected row count; spacing = extra spacing between rows in pixels.
	public void init(int type, int maxItems, int spacing)
	{
		gap = Math.max(spacing, 0);
		rows = new Row[Math.max(maxItems, 1)];
		count = 0;
		title = null;
		titleSprite = null;
		titleImages = null;
		layoutFlags[0] = -1;
		layoutFlags[1] = -1;
		focus = -1;
		selectedId = -1;
		scroll = 0;
		event = null;
		tapKey = -1;
		dirty = true;
	}

	// Per-dialog fonts: focused row, plain rows, title. null keeps the static default.
	public void init(OutlinedFont high, OutlinedFont plain, OutlinedFont label)
	{
		fontHigh = high;
		fontPlain = plain;
		fontLabel = label;
		dirty = true;
	}

	// Title. align is a Graphics anchor: LEFT, RIGHT, otherwise centred.
	public void addLabel(String text, Image icon, int align)
	{
		setLabel(text, null, icon == null ? null : new Image[] {icon}, align);
	}

	public void addLabel(String text, Sprite icon, int align)
	{
		setLabel(text, icon, null, align);
	}

	// A row. type 0 = selectable (activating it returns {1, action}), 1 = static text.
	public void addOption(int id, int type, String text, Sprite icon, int action)
	{
		Row r = add(id, OPTION, type, text, action);
		r.icon = icon;
	}

	// icons: state images, 0 normal, 1 focused (missing ones fall back to 0).
	public void addOption(int id, int type, String text, Image[] icons, int action)
	{
		Row r = add(id, OPTION, type, text, action);
		r.icons = icons;
	}

	// A name entry field: text is the initial content, label the caption shown above it, width
	// the field size in characters (also the maximum length, at least the initial length).
	public void addInput(int id, int type, String text, String label, Sprite icon, int width, int action)
	{
		Row r = add(id, INPUT, type, text, action);
		r.text2 = label;
		r.icon = icon;
		r.input = new StringBuffer(text == null ? "" : text);
		r.pristine = r.input.length() > 0;
		r.maxLen = Math.max(Math.max(width, 1), r.input.length());
	}

	public String getInput(int id)
	{
		Row r = find(id);
		return r == null || r.input == null ? "" : r.input.toString().trim();
	}

	// A left/right chooser of values; the chosen index is read with getValue, set with setState.
	public void addListOption(int id, String text, Sprite icons, String[] values, Sprite valueIcons, int action)
	{
		Row r = addList(id, text, values, action);
		r.icon = icons;
		r.valueSprite = valueIcons;
	}

	public void addListOption(int id, String text, Image[] icons, String[] values, Image[] valueIcons, int action)
	{
		Row r = addList(id, text, values, action);
		r.icons = icons;
		r.valueImages = valueIcons;
	}

	// Two texts on one row: leftText on the left, rightText right-aligned, or starting at x percent of the row
	// when 0 < x < 100. Selectable when action is not -1. step is accepted but unused.
	public void addDualLabel(int id, int x, String leftText, String rightText, Sprite icons, int step, int action)
	{
		Row r = addDual(id, x, leftText, rightText, action);
		r.icon = icons;
	}

	public void addDualLabel(int id, int x, String leftText, String rightText, Image[] icons, int step, int action)
	{
		Row r = addDual(id, x, leftText, rightText, action);
		r.icons = icons;
	}

	// Command cmd on soft key slot 0 (left) or 1 (right); -1 = none.
	public void setCommand(int cmd, int slot)
	{
		if (slot == 0 || slot == 1)
			layoutFlags[slot] = cmd;
	}

	public void setStyle(int style)
	{
		this.style = style;
		dirty = true;
	}

	public void setSize(int w, int h, boolean b)
	{
		setSize(w, h);
	}

	public void setSize(int w, int h)
	{
		width = w;
		height = h;
		dirty = true;
	}

	public void setBounds(int x, int y, int w, int h)
	{
		posX = x;
		posY = y;
		setSize(w, h);
	}

	// Preferred width of a popup: its longest line, between half and nine tenths of maxW.
	public int measureWidth(int maxW)
	{
		OutlinedFont hi = font(0), pl = font(1);
		int w = iconSize(titleSprite, titleImages, true) + widest(title, font(2));
		for (int i = 0; i < count; i++)
		{
			Row r = rows[i];
			OutlinedFont f = focusable(r) ? hi : pl;
			int icon = iconSize(r.icon, r.icons, true);
			int rw = widest(r.text, f);
			if (r.kind == LIST)
			{
				int v = iconSize(r.valueSprite, r.valueImages, true);
				for (int j = 0; j < r.values.length; j++)
					v = Math.max(v, widest(r.values[j], f));
				rw = Math.max(rw, v + arrowWidth(leftSprite, f) + arrowWidth(rightSprite, f) + 2 * GAP);
			}
			else if (r.kind == DUAL)
				rw += widest(r.text2, f) + 3 * GAP;
			else if (r.kind == INPUT)
				rw = Math.max(widest(r.text2, pl), fieldWidth(r, pl));
			w = Math.max(w, rw + (icon > 0 ? icon + GAP : 0) + 4);
		}
		w += 2 * PAD + BAR_W;
		return Math.max(Math.min(w, maxW * 9 / 10), Math.min(maxW, maxW / 2));
	}

	// Height needed at width w, at most maxH.
	public int measureHeight(int w, int maxH)
	{
		setSize(w, maxH);
		layout();
		return Math.min(maxH, viewY + contentH + PAD + boxY);
	}

	// Makes the dialog current: installs its commands as soft keys and clears transient state.
	public void refresh()
	{
		Strings.clearCommands();
		for (int i = 0; i < 2; i++)
		{
			if (layoutFlags[i] != -1)
				Strings.addSoftKey(layoutFlags[i], 0);
		}
		event = null;
		tapKey = -1;
		clock = 0;
	}

	// ---------------------------------------------------------------- running

	// Advances timers (cursor blink, multi-tap) and returns the pending event, or null.
	public int[] update(int ms)
	{
		clock += ms;
		if (tapKey != -1 && (tapTime += ms) > TAP_MS)
			tapKey = -1;
		int[] e = event;
		event = null;
		return e;
	}

	// type 0 = key pressed (raw key code), 1 = released, 3 = command.
	public void handleKey(int key, int type)
	{
		layout();
		Row r = focus >= 0 ? rows[focus] : null;
		if (type == 3)
		{
			if (key == -1 || (key != layoutFlags[0] && key != layoutFlags[1]))
				return;
			// a positive command (type 0, like OK) activates the focused row
			if (Strings.commandType(key) == 0 && activate(r, true))
				return;
			event = new int[] {0, key};
			return;
		}
		if (type != 0 || (r != null && r.kind == INPUT && typeKey(r, key)))
			return;
		int action = Strings.keyAction(key);
		if (action == Canvas.KEY_NUM2 || action == Canvas.KEY_NUM8)
			move(action == Canvas.KEY_NUM8 ? 1 : -1);
		else if ((action == Canvas.KEY_NUM4 || action == Canvas.KEY_NUM6) && r != null)
		{
			if (r.kind == LIST)
				step(r, action == Canvas.KEY_NUM6 ? 1 : -1);
			else if (r.kind == INPUT)
			{
				if (action == Canvas.KEY_NUM4)
					erase(r);
				tapKey = -1;
			}
		}
		else if (action == Canvas.KEY_NUM5 && !activate(r, false))
		{
			// nothing to activate: fire stands for a positive left command
			int cmd = layoutFlags[0];
			if (cmd != -1 && Strings.commandType(cmd) == 0)
				event = new int[] {0, cmd};
		}
	}

	// Focuses row index (or the next selectable row after it when it cannot take focus).
	public void setFocus(int index)
	{
		if (index < 0 || index >= count || !focusable(rows[index]))
		{
			index = indexOf(index < 0 ? -1 : index);
			if (index == -1)
				index = indexOf(-1);
		}
		focus = index;
		selectedId = index >= 0 ? rows[index].id : -1;
		tapKey = -1;
		if (index >= 0 && index == indexOf(-1))
			scroll = 0;
		if (!dirty)
			showFocus();
	}

	// Index of the first selectable row after row from (-1 = from the start), or -1.
	public int indexOf(int from)
	{
		for (int i = Math.max(from + 1, 0); i < count; i++)
		{
			if (focusable(rows[i]))
				return i;
		}
		return -1;
	}

	// Row state by id: the icon frame / state image, or the chosen value of a list row.
	// A negative value hides the icon.
	public void setState(int item, int value)
	{
		Row r = row(item);
		if (r == null)
			return;
		if (r.kind == LIST)
			value = r.values.length == 0 ? 0 : Math.max(0, Math.min(value, r.values.length - 1));
		r.value = value;
	}

	public int getValue(int item)
	{
		Row r = row(item);
		return r == null || r.value == UNSET ? 0 : r.value;
	}

	// ---------------------------------------------------------------- drawing

	// Draws at the setBounds position.
	public void paint(Graphics g)
	{
		draw(g, posX, posY);
	}

	// Draws with the top-left corner at x, y.
	public void draw(Graphics g, int x, int y)
	{
		layout();
		if (dirty)
			return;
		OutlinedFont hi = font(0), pl = font(1), lb = font(2);
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		int bx = x + boxX, by = y + boxY;
		fillPanel(g, bx, by, boxW, boxH);
		drawFrame(g, bx, by, boxW, boxH);

		if (titleH > 0)
		{
			fillRect(g, bx + 2, by + 2, boxW - 4, titleH, TITLE);
			int tx = bx + PAD, tw = boxW - 2 * PAD;
			int iw = titleIW, n = titleLines.length;
			int anchor = (titleAlign & Graphics.LEFT) != 0 ? Graphics.LEFT
					: (titleAlign & Graphics.RIGHT) != 0 ? Graphics.RIGHT : Graphics.HCENTER;
			if (n == 0)
			{
				int ix = anchor == Graphics.LEFT ? tx : anchor == Graphics.RIGHT ? tx + tw - iw : tx + (tw - iw) / 2;
				drawIcon(g, titleSprite, titleImages, 0, ix, by + 4, iw, titleH - 4);
			}
			else
			{
				if (iw > 0)
				{
					drawIcon(g, titleSprite, titleImages, 0, tx, by + 4, iw, titleH - 4);
					tx += iw + GAP;
					tw -= iw + GAP;
				}
				drawLines(g, titleLines, lb, lb.getHeight(), tx, by + 4 + (titleH - 4 - n * lb.getHeight()) / 2, tw, anchor);
			}
		}

		int vy = y + viewY, rx = bx + PAD;
		int oy = contentH <= viewH && style != 2 ? (viewH - contentH) / 2 : -scroll;
		g.clipRect(bx + 2, vy, boxW - 4, viewH);
		for (int i = 0; i < count; i++)
		{
			Row r = rows[i];
			int ry = vy + oy + r.y;
			if (r.h > 0 && ry + r.h > vy && ry < vy + viewH)
				drawRow(g, r, i == focus, rx, ry, innerW, hi, pl);
		}
		g.setClip(cx, cy, cw, ch);

		if (contentH > viewH)
		{
			int sx = bx + boxW - PAD - BAR_W + 1;
			int thumb = Math.max(6, viewH * viewH / contentH);
			int pos = scroll * (viewH - thumb) / Math.max(1, contentH - viewH);
			fillRect(g, sx + 1, vy, 1, viewH, FRAME_IN);
			fillRect(g, sx, vy + pos, 3, thumb, FOCUS);
		}
	}

	// Word-wraps text to lines no wider than maxW. Backslash+n (two characters) and a real
	// newline break lines. null gives no lines.
	public static String[] wrap(String text, OutlinedFont f, int maxW)
	{
		if (text == null)
			return new String[0];
		if (f == null)
			f = fallbackFont();
		Vector out = new Vector();
		int n = text.length(), start = 0;
		while (true)
		{
			int end = start;
			while (end < n && text.charAt(end) != '\n'
					&& !(text.charAt(end) == '\\' && end + 1 < n && text.charAt(end + 1) == 'n'))
			{
				end++;
			}
			wrapLine(text.substring(start, end), f, maxW, out);
			if (end >= n)
				break;
			start = end + (text.charAt(end) == '\n' ? 1 : 2);
		}
		String[] lines = new String[out.size()];
		out.copyInto(lines);
		return lines;
	}

	// Box border.
	public static void drawFrame(Graphics g, int x, int y, int w, int h)
	{
		g.setColor(FRAME_OUT);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(FRAME_IN);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	// Box background.
	public static void fillPanel(Graphics g, int x, int y, int w, int h)
	{
		fillRect(g, x, y, w, h, PANEL);
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h, int rgb)
	{
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
	}

	// Vertical gradient from rgb1 (top) to rgb2 (bottom) in bands n pixels high.
	public static void drawBox(Graphics g, int x, int y, int w, int h, int rgb1, int rgb2, int n)
	{
		n = Math.max(n, 1);
		for (int i = 0; i < h; i += n)
		{
			g.setColor(mix(rgb1, rgb2, i, h));
			g.fillRect(x, y + i, w, Math.min(n, h - i));
		}
	}

	// ---------------------------------------------------------------- private helpers

	private void setLabel(String text, Sprite sprite, Image[] images, int align)
	{
		title = text;
		titleSprite = sprite;
		titleImages = images;
		titleAlign = align;
		dirty = true;
	}

	// Adds a row, or replaces the row that has the same id.
	private Row add(int id, int kind, int type, String text, int action)
	{
		Row r = new Row();
		r.id = id;
		r.kind = kind;
		r.type = type;
		r.text = text;
		r.action = action;
		r.value = UNSET;
		int i = 0;
		while (i < count && rows[i].id != id)
			i++;
		if (i == count)
		{
			if (count == rows.length)
			{
				Row[] grown = new Row[count * 2 + 1];
				System.arraycopy(rows, 0, grown, 0, count);
				rows = grown;
			}
			count++;
		}
		rows[i] = r;
		if (focus == -1 && focusable(r))
		{
			focus = i;
			selectedId = id;
		}
		dirty = true;
		return r;
	}

	private Row addList(int id, String text, String[] values, int action)
	{
		Row r = add(id, LIST, 0, text, action);
		r.values = values == null ? new String[0] : values;
		r.value = 0;
		return r;
	}

	private Row addDual(int id, int x, String leftText, String rightText, int action)
	{
		Row r = add(id, DUAL, action == -1 ? 1 : 0, leftText, action);
		r.text2 = rightText;
		r.x = x;
		return r;
	}

	private Row find(int id)
	{
		for (int i = 0; i < count; i++)
		{
			if (rows[i].id == id)
				return rows[i];
		}
		return null;
	}

	// the row with id item, else the row at index item
	private Row row(int item)
	{
		Row r = find(item);
		return r == null && item >= 0 && item < count ? rows[item] : r;
	}

	private static boolean focusable(Row r)
	{
		return r.kind == LIST || r.kind == INPUT || (r.kind == OPTION && r.type == 0)
				|| (r.kind == DUAL && r.action != -1);
	}

	// Fire (or a positive command) on row r. Returns true when it did something.
	private boolean activate(Row r, boolean command)
	{
		if (r == null)
			return false;
		if (r.kind == INPUT)
		{
			// ends the entry: activates the option after the field (the OK button) or moves on
			tapKey = -1;
			int next = indexOf(focus);
			if (next != -1 && rows[next].kind == OPTION && rows[next].action != -1)
			{
				event = new int[] {1, rows[next].action};
				return true;
			}
			if (next != -1 && !command)
			{
				setFocus(next);
				return true;
			}
		}
		else if (r.kind == LIST && r.action == -1)
		{
			if (command)
				return false;
			step(r, 1);
			return true;
		}
		if (r.action == -1)
			return false;
		event = new int[] {1, r.action};
		return true;
	}

	private void step(Row r, int d)
	{
		int n = r.values.length;
		if (n > 0)
			r.value = (Math.max(r.value, 0) + d + n) % n;
	}

	// Up (-1) or down (1): scrolls through a focused row taller than the view, else moves the
	// focus; without a row to go to it scrolls, and at the end wraps around.
	private void move(int d)
	{
		if (dirty)
			return;
		Row r = focus >= 0 ? rows[focus] : null;
		if (r != null && (d > 0 ? r.y + r.h > scroll + viewH : r.y < scroll))
		{
			scrollBy(d * lineH);
			return;
		}
		int next = d > 0 ? indexOf(focus) : previous(focus);
		if (next == -1)
		{
			if (d > 0 ? scroll < contentH - viewH : scroll > 0)
			{
				scrollBy(d * lineH);
				return;
			}
			next = d > 0 ? indexOf(-1) : previous(count);
		}
		if (next != -1)
		{
			setFocus(next);
			if (d < 0 && next == previous(count))
			{
				scroll = Math.max(0, contentH - viewH);
				showFocus();
			}
		}
	}

	private int previous(int from)
	{
		for (int i = Math.min(from, count) - 1; i >= 0; i--)
		{
			if (focusable(rows[i]))
				return i;
		}
		return -1;
	}

	private void scrollBy(int d)
	{
		scroll = Math.max(0, Math.min(scroll + d, contentH - viewH));
	}

	private void showFocus()
	{
		if (focus >= 0)
		{
			Row r = rows[focus];
			if (r.y + r.h > scroll + viewH)
				scroll = r.y + r.h - viewH;
			if (r.y < scroll)
				scroll = r.y;
		}
		scroll = Math.max(0, Math.min(scroll, contentH - viewH));
	}

	// Text entry on a focused input row. Keypad digits are multi-tap letters, other printable key
	// codes (a computer keyboard in an emulator) are typed as they are, '*' and backspace erase.
	// Returns false for keys that are not typing (arrows, fire, soft keys).
	private boolean typeKey(Row r, int key)
	{
		if (key == '*' || key == 8 || key == 127 || key == -8)
		{
			erase(r);
			tapKey = -1;
			return true;
		}
		if (key >= '0' && key <= '9')
		{
			String set = TAPS[key - '0'];
			if (key == tapKey && r.input.length() > 0)
			{
				tapIndex = (tapIndex + 1) % set.length();
				r.input.setLength(r.input.length() - 1);
			}
			else
				tapIndex = 0;
			tapKey = -1;
			if (insert(r, set.charAt(tapIndex), true))
			{
				tapKey = key;
				tapTime = 0;
			}
			return true;
		}
		if (key >= ' ' && key < 127 && key != '#')
		{
			tapKey = -1;
			insert(r, (char) key, false);
			return true;
		}
		return false;
	}

	// Appends c (a keypad letter starts a word in capitals); false when the field is full.
	private boolean insert(Row r, char c, boolean keypad)
	{
		if (r.pristine)
		{
			r.input.setLength(0);
			r.pristine = false;
		}
		int n = r.input.length();
		if (n >= r.maxLen)
			return false;
		if (keypad && (n == 0 || r.input.charAt(n - 1) == ' '))
			c = Character.toUpperCase(c);
		r.input.append(c);
		return true;
	}

	private void erase(Row r)
	{
		if (r.pristine)
		{
			r.input.setLength(0);
			r.pristine = false;
		}
		else if (r.input.length() > 0)
			r.input.setLength(r.input.length() - 1);
	}

	private OutlinedFont font(int k)
	{
		OutlinedFont f = k == 0 ? (fontHigh != null ? fontHigh : highlightStyle)
				: k == 1 ? (fontPlain != null ? fontPlain : plainStyle)
				: (fontLabel != null ? fontLabel : labelStyle);
		return f != null ? f : fallbackFont();
	}

	private static OutlinedFont fallbackFont()
	{
		if (fallback == null)
			fallback = new OutlinedFont(Font.getDefaultFont(), 0, 0xffffffff);
		return fallback;
	}

	// Lays the rows out in width x height; nothing happens until a size is set.
	private void layout()
	{
		if (!dirty || width <= 0 || height <= 0)
			return;
		dirty = false;
		OutlinedFont hi = font(0), pl = font(1), lb = font(2);
		lineH = Math.max(hi.getHeight(), pl.getHeight());
		// a box reaching the screen bottom (not a popup) keeps clear of the soft-key bar
		boolean full = style != 4 && style != 5 && height >= Strings.height();
		int m = full ? 3 : 0;
		boxX = m;
		boxY = m;
		boxW = width - 2 * m;
		boxH = height - 2 * m - (full ? Strings.barHeight() : 0);
		int iw = boxW - 2 * PAD;

		titleIW = iconSize(titleSprite, titleImages, true);
		titleLines = lines(title, lb, iw - (titleIW > 0 ? titleIW + GAP : 0));
		titleH = Math.max(titleLines.length * lb.getHeight(), iconSize(titleSprite, titleImages, false));
		titleH = titleH > 0 ? titleH + 6 : 0;
		viewY = boxY + (titleH > 0 ? titleH + 4 : PAD);
		viewH = Math.max(boxY + boxH - PAD - viewY, 1);

		innerW = iw;
		contentH = measureRows(hi, pl);
		if (contentH > viewH)
		{
			innerW = iw - BAR_W - 1;
			contentH = measureRows(hi, pl);
		}
		showFocus();
	}

	private int measureRows(OutlinedFont hi, OutlinedFont pl)
	{
		int y = 0;
		for (int i = 0; i < count; i++)
		{
			Row r = rows[i];
			OutlinedFont f = focusable(r) ? hi : pl;
			r.iw = iconSize(r.icon, r.icons, true);
			r.ih = iconSize(r.icon, r.icons, false);
			int tw = innerW - 4 - (r.iw > 0 ? r.iw + GAP : 0);
			int th;
			if (r.kind == DUAL)
				th = lineH;
			else if (r.kind == INPUT)
			{
				r.lines = lines(r.text2, pl, tw);
				th = r.lines.length * lineH + lineH + 6;
			}
			else
			{
				r.lines = lines(r.text, f, tw);
				th = r.lines.length * lineH;
				if (r.kind == LIST)
				{
					r.vw = iconSize(r.valueSprite, r.valueImages, true);
					r.vh = Math.max(Math.max(lineH, iconSize(r.valueSprite, r.valueImages, false)),
							Math.max(leftHeight, rightHeight));
					th += r.vh;
				}
			}
			r.h = Math.max(th, r.ih);
			r.h = r.h > 0 ? r.h + 2 * ROW_PAD : 0;
			r.y = y;
			y += r.h > 0 ? r.h + gap : 0;
		}
		return Math.max(y - gap, 0);
	}

	private void drawRow(Graphics g, Row r, boolean focused, int x, int y, int w, OutlinedFont hi, OutlinedFont pl)
	{
		if (focused)
			fillRect(g, x - 1, y, w + 2, r.h, FOCUS);
		OutlinedFont f = focused ? hi : pl;
		int state = r.value != UNSET && r.kind != LIST ? r.value : focused ? 1 : 0;
		int iw = r.iw;
		int top = y + ROW_PAD, h = r.h - 2 * ROW_PAD;
		int tx = x + 2, tw = w - 4;
		int n = r.lines == null ? 0 : r.lines.length;
		if (iw > 0)
		{
			if (r.kind == OPTION && n == 0)
			{
				// an icon without text is centred
				drawIcon(g, r.icon, r.icons, state, x, top, w, h);
			}
			else
			{
				int ih = r.kind == LIST ? h - r.vh : r.kind == INPUT ? n * lineH : h;
				drawIcon(g, r.icon, r.icons, state, tx, top, iw, Math.max(ih, 0));
				tx += iw + GAP;
				tw -= iw + GAP;
			}
		}
		int anchor = iw > 0 ? Graphics.LEFT : Graphics.HCENTER;
		if (r.kind == OPTION)
			drawLines(g, r.lines, f, lineH, tx, top + (h - n * lineH) / 2, tw, anchor);
		else if (r.kind == DUAL)
		{
			int ty = top + (h - lineH) / 2 + (lineH - f.getHeight()) / 2;
			if (r.text != null)
				f.drawString(g, r.text, tx, ty, Graphics.TOP | Graphics.LEFT);
			if (r.text2 != null)
			{
				if (r.x > 0 && r.x < 100)
					f.drawString(g, r.text2, tx + tw * r.x / 100, ty, Graphics.TOP | Graphics.LEFT);
				else
					f.drawString(g, r.text2, tx + tw, ty, Graphics.TOP | Graphics.RIGHT);
			}
		}
		else if (r.kind == LIST)
		{
			drawLines(g, r.lines, f, lineH, tx, top, tw, anchor);
			int vy = top + n * lineH, vh = r.vh;
			int lw = drawArrow(g, leftSprite, "<", focused, f, tx, vy, vh, false);
			int rw = drawArrow(g, rightSprite, ">", focused, f, tx + tw, vy, vh, true);
			int vx = tx + lw + GAP, vw = tw - lw - rw - 2 * GAP;
			int v = Math.max(r.value, 0);
			if (r.vw > 0)
				drawIcon(g, r.valueSprite, r.valueImages, v, vx, vy, vw, vh);
			else if (v < r.values.length && r.values[v] != null)
				f.drawString(g, r.values[v], vx + vw / 2, vy + (vh - f.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
			drawLines(g, r.lines, pl, lineH, tx, top, tw, anchor);
			drawField(g, r, focused, pl, x + 2, top + n * lineH + 1, w - 4);
		}
	}

	private void drawField(Graphics g, Row r, boolean focused, OutlinedFont f, int x, int y, int w)
	{
		int fw = Math.min(w, fieldWidth(r, f)), fh = lineH + 4;
		int fx = x + (w - fw) / 2;
		fillRect(g, fx, y, fw, fh, FIELD);
		g.setColor(FRAME_OUT);
		g.drawRect(fx, y, fw - 1, fh - 1);
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(fx + 2, y + 1, fw - 4, fh - 2);
		String s = r.input.toString();
		int sw = f.stringWidth(s);
		int tx = sw > fw - 8 ? fx + fw - 4 - sw : fx + 3;
		int ty = y + 2 + (lineH - f.getHeight()) / 2;
		if (focused && r.pristine && sw > 0)
			fillRect(g, tx, y + 2, sw, fh - 4, MARK);
		f.drawString(g, s, tx, ty, Graphics.TOP | Graphics.LEFT);
		if (focused && (clock / 500) % 2 == 0)
		{
			g.setColor(0);
			g.drawLine(tx + sw, y + 2, tx + sw, y + fh - 3);
		}
		g.setClip(cx, cy, cw, ch);
	}

	private int fieldWidth(Row r, OutlinedFont f)
	{
		return r.maxLen * f.charWidth('W') + 8;
	}

	// Draws a list arrow at x (its left edge, or its right edge when right is true); returns its
	// width.
	private static int drawArrow(Graphics g, Sprite s, String alt, boolean focused, OutlinedFont f,
			int x, int y, int h, boolean right)
	{
		if (s == null)
		{
			int w = f.stringWidth(alt);
			f.drawString(g, alt, right ? x - w : x, y + (h - f.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			return w;
		}
		s.setFrame(focused && s.getFrameCount() > 1 ? 1 : 0);
		int w = s.getWidth();
		s.draw(g, (right ? x - w : x) + s.getAnchorX(), y + (h - s.getHeight()) / 2 + s.getAnchorY());
		return w;
	}

	private static int arrowWidth(Sprite s, OutlinedFont f)
	{
		return s == null ? f.stringWidth("<") : iconSize(s, null, true);
	}

	// Draws state image / frame `state` centred in the box x, y, w, h. A negative state draws
	// nothing; a missing state image falls back to image 0.
	private static void drawIcon(Graphics g, Sprite s, Image[] images, int state, int x, int y, int w, int h)
	{
		if (state < 0)
			return;
		if (s != null)
		{
			s.setFrame(state);
			s.draw(g, x + (w - s.getWidth()) / 2 + s.getAnchorX(), y + (h - s.getHeight()) / 2 + s.getAnchorY());
		}
		else if (images != null && images.length > 0)
		{
			Image img = state < images.length && images[state] != null ? images[state] : images[0];
			if (img != null)
				g.drawImage(img, x + (w - img.getWidth()) / 2, y + (h - img.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	// Largest width (w true) or height of the sprite's frames or of the images; 0 for none.
	private static int iconSize(Sprite s, Image[] images, boolean w)
	{
		int size = 0;
		if (s != null)
		{
			for (int i = s.getFrameCount() - 1; i >= 0; i--)
			{
				s.setFrame(i);
				size = Math.max(size, w ? s.getWidth() : s.getHeight());
			}
		}
		else if (images != null)
		{
			for (int i = 0; i < images.length; i++)
			{
				if (images[i] != null)
					size = Math.max(size, w ? images[i].getWidth() : images[i].getHeight());
			}
		}
		return size;
	}

	private static void drawLines(Graphics g, String[] lines, OutlinedFont f, int lh, int x, int y, int w, int anchor)
	{
		int lx = anchor == Graphics.LEFT ? x : anchor == Graphics.RIGHT ? x + w : x + w / 2;
		for (int i = 0; i < lines.length; i++)
			f.drawString(g, lines[i], lx, y + i * lh + (lh - f.getHeight()) / 2, Graphics.TOP | anchor);
	}

	// wrap, but an empty or missing text has no lines
	private static String[] lines(String text, OutlinedFont f, int w)
	{
		return text == null || text.length() == 0 ? new String[0] : wrap(text, f, w);
	}

	// width of the longest line when nothing is wrapped
	private static int widest(String text, OutlinedFont f)
	{
		String[] l = lines(text, f, Integer.MAX_VALUE);
		int w = 0;
		for (int i = 0; i < l.length; i++)
			w = Math.max(w, f.stringWidth(l[i]));
		return w;
	}

	private static void wrapLine(String s, OutlinedFont f, int maxW, Vector out)
	{
		int n = s.length(), start = 0;
		int outline = f.stringWidth("");
		if (n == 0)
			out.addElement("");
		while (start < n)
		{
			int end = start, space = -1, w = outline;
			while (end < n)
			{
				char c = s.charAt(end);
				if (c == ' ')
					space = end;
				w += f.charWidth(c);
				if (w > maxW)
					break;
				end++;
			}
			if (end == n)
			{
				out.addElement(s.substring(start));
				break;
			}
			int cut = space > start ? space : Math.max(end, start + 1);
			int e = cut;
			while (e > start && s.charAt(e - 1) == ' ')
				e--;
			out.addElement(s.substring(start, e));
			start = cut;
			while (start < n && s.charAt(start) == ' ')
				start++;
		}
	}

	private static int mix(int a, int b, int i, int n)
	{
		int c = 0;
		for (int shift = 0; shift < 24; shift += 8)
		{
			int ca = (a >> shift) & 0xff, cb = (b >> shift) & 0xff;
			c |= (ca + (cb - ca) * i / Math.max(n, 1)) << shift;
		}
		return c;
	}
}
