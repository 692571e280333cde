/*
 * Wraps a Font to draw text with an optional one-pixel outline, made by drawing the text four
 * times in outlineColor around the fill. The outline is on unless outlineColor is 0xffffffff. When
 * it is on, stringWidth and getHeight grow by 2 to cover it. Both draw methods restore the
 * Graphics color they found.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class OutlinedFont {
	private Font font;
	private int fillColor,
				outlineColor;
	private boolean outlined;

	public OutlinedFont(Font font, int fillColor, int outlineColor)  {
		this.font = font;
		this.fillColor = fillColor;
		this.outlineColor = outlineColor;
		outlined = outlineColor != 0xffffffff;
	}

	public final int stringWidth(String s) {
		// Two extra pixels, one on each side; charWidth below leaves them out.
		return font.stringWidth(s) + (outlined ? 2 : 0);
	}

	public final int charWidth(char c) {
		return font.charWidth(c);
	}

	public final int getOutlineWidth() {
		return outlined ? 2 : 0;
	}

	public final int getHeight() {
		return font.getHeight() + (outlined ? 2 : 0);
	}

	public final void drawString(Graphics g, String s, int x,
					int y, int anchor) {
		g.setFont(font);
		int savedColor = g.getColor();

		if (outlined) {
			// Moves the anchor point one pixel inward so the outline stays inside the measured
			// box: LEFT|TOP at (0,0) puts the fill at (1,1) and the outline copies down to column
			// 0 and row 0. Centred anchors are not moved.
			if ((anchor & Graphics.LEFT) != 0)
				++x;
			else if ((anchor & Graphics.RIGHT) != 0)
				--x;
			if ((anchor & Graphics.TOP) != 0)
				++y;
			else if ((anchor & Graphics.BOTTOM) != 0)
				--y;

			g.setColor(outlineColor);
			g.drawString(s, x, y - 1, anchor);
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x, y + 1, anchor);
		}

		g.setColor(fillColor);
		g.drawString(s, x, y, anchor);
		g.setColor(savedColor);
	}

	public final void drawChar(Graphics g, char ch, int x, int y,
										int anchor) {
		g.setFont(font);
		int savedColor = g.getColor();
		// Every character is drawn LEFT|TOP whatever anchor is passed, so the one-pixel inward
		// shift below is always applied when outlined.
		int anchorLeftTop = Graphics.LEFT | Graphics.TOP;
		if (outlined) {
			++x;
			++y;
			g.setColor(outlineColor);
			g.drawChar(ch, x, y - 1, anchorLeftTop);
			g.drawChar(ch, x - 1, y, anchorLeftTop);
			g.drawChar(ch, x + 1, y, anchorLeftTop);
			g.drawChar(ch, x, y + 1, anchorLeftTop);
		}
		g.setColor(fillColor);
		g.drawChar(ch, x, y, anchorLeftTop);
		g.setColor(savedColor);
	}
}
