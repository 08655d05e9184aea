/*
 * Keeps window colours in one lazily made shared instance, together with a static title bar height
 * and a helper that fills a separator rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WindowStyle {
	private static WindowStyle instance;
	public static int titleBarHeight = 20;
	public int backgroundStyle = 0xf4ecd8;
	public int titleStyle = 0xd0a860;
	public int borderStyle = 0x603818;

	public static WindowStyle getInstance() {
		if (instance == null)
			return instance = new WindowStyle();
		return instance;
	}

	public static void drawSeparator(int x, int y, int width, int height, int colour, Graphics graphics) {
		graphics.setColor(colour);
		graphics.fillRect(x, y, width, height);
	}
}
