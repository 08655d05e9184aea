/*
 * Draws a window: a filled body, a title tab centred on its top edge, one-pixel borders round
 * both, and the title centred in the tab.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WindowRenderer {
	// The two pairs of ints that TextPanel passes (0, 0 and 1, 1) change nothing here.
	public final void drawWindow(Graphics graphics, int x, int y, int height, int width, int unusedA, int unusedB,
			int backgroundStyle, int titleWidth, int titleHeight, int unusedC, int unusedD, int titleStyle,
			int borderStyle, String title) {
		// The style ints are used as RGB colours, and height comes before width. With x 8, width
		// 160 and titleWidth 80, the tab starts at 48.
		int titleX = x + (width - titleWidth) / 2;
		graphics.setColor(backgroundStyle);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(titleStyle);
		graphics.fillRect(titleX, y, titleWidth, titleHeight);
		graphics.setColor(borderStyle);
		graphics.drawRect(x, y, width - 1, height - 1);
		graphics.drawRect(titleX, y, titleWidth - 1, titleHeight - 1);
		main.canvas.textFont.drawString(graphics, title, x + width / 2,
				y + (titleHeight - main.canvas.textFont.getHeight()) / 2, 2);
	}
}
