/*
 * Wraps text into lines that fit a pixel width and draws strings in one fixed font and colour.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameFont {
	private Font font;
	private int colour;

	public GameFont(Font font, int colour) {
		this.font = font;
		this.colour = colour;
	}

	/**
	 * Breaks at each newline, then backs a line that is too wide up to its last space. With "ab
	 * cd" where only "ab" fits, it yields "ab" and then "cd". One word wider than width stays
	 * whole. The break character is skipped, so "ab\n" gives one line and empty text gives none.
	 */
	public final String[] wrap(String text, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1)
				end = text.length();
			// Moves the end back a word at a time while the line is too wide and holds more than one word.
			int space;
			while (this.font.substringWidth(text, start, end - start) > width
					&& (space = text.lastIndexOf(' ', end - 1)) > start) {
				end = space;
			}
			lines.addElement(text.substring(start, end));
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public final int stringWidth(String text) {
		return this.font.stringWidth(text);
	}

	public final int getHeight() {
		return this.font.getHeight();
	}

	// Align 0 is left, 1 right and 2 centred on x; y is the top.
	public final void drawString(Graphics graphics, String text, int x, int y, int align) {
		graphics.setFont(this.font);
		graphics.setColor(this.colour);
		graphics.drawString(text, x, y,
				Graphics.TOP | (align == 1 ? Graphics.RIGHT : (align == 2 ? Graphics.HCENTER : Graphics.LEFT)));
	}
}
