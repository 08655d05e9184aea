/*
 * Runs the full-screen display. A thread loop ticks the active Screen and repaints about every 50
 * ms, while the event thread stores key and pointer input in public fields that the Screen reads
 * in its update. Input, tick, paint and resize all take the canvas's lock, so they never
 * interleave. The constructor sets the fonts and the shared Metrics, which must exist before any
 * panel is made.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable {
	// The soft keys' indexes in keyStates; the digits 0 to 9 use their own.
	public static final int LEFT_SOFT_KEY = 10;
	public static final int RIGHT_SOFT_KEY = 11;
	public Screen activeDialog;
	public int screenWidth;
	public int screenHeight;
	public int bottomBarHeight;
	public GameFont textFont;
	public GameFont highlightFont;
	public GameFont labelFont;
	public WindowRenderer windowRenderer;
	/**
	 * The UP and DOWN game actions set the same slots as the digits 2 and 8.
	 */
	public boolean[] keyStates = new boolean[12];
	public int frameCount;
	public boolean pointerPressed;
	public boolean pointerDragged;
	public boolean pointerReleased;
	public int pointerX;
	public int pointerY;
	private int pressY;

	public MainCanvas() {
		this.setFullScreenMode(true);
		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();
		Font font = Font.getDefaultFont();
		this.textFont = new GameFont(font, 0x202020);
		this.highlightFont = new GameFont(font, 0x1050b0);
		this.labelFont = new GameFont(Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize()), 0xffffff);
		this.windowRenderer = new WindowRenderer();
		Metrics.fontHeight = this.textFont.getHeight();
		Metrics.rowHeight = Metrics.fontHeight;
		Metrics.labelHeight = this.labelFont.getHeight();
		// The label is drawn 2 px below the bar's top, so a 14 px font gives an 18 px bar.
		this.bottomBarHeight = Metrics.fontHeight + 4;
	}

	/**
	 * Loops until the thread is interrupted. Each pass ticks, repaints and waits for that paint
	 * before it sleeps.
	 */
	public final void run() {
		while (true) {
			this.tick();
			this.repaint();
			this.serviceRepaints();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	// Input arrives on the event thread; the lock keeps it out of a tick, so a release holds for one whole tick.
	private synchronized void tick() {
		if (this.activeDialog != null)
			this.activeDialog.update();
		++this.frameCount;
		this.pointerReleased = false;
	}

	protected final synchronized void paint(Graphics graphics) {
		if (this.activeDialog != null) {
			this.activeDialog.paint(graphics);
		} else {
			this.drawBackground(graphics);
		}
	}

	public final void drawBackground(Graphics graphics) {
		graphics.setColor(0x305070);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * Clears every key and pointer flag, so input meant for a closed dialog does not act on what
	 * shows next.
	 */
	public final void onDialogClosed() {
		for (int index = 0; index < this.keyStates.length; ++index)
			this.keyStates[index] = false;
		this.pointerPressed = false;
		this.pointerDragged = false;
		this.pointerReleased = false;
	}

	protected final synchronized void sizeChanged(int width, int height) {
		this.screenWidth = width;
		this.screenHeight = height;
		if (this.activeDialog != null)
			this.activeDialog.relayout();
	}

	protected final synchronized void keyPressed(int keyCode) {
		this.setKey(keyCode, true);
	}

	protected final synchronized void keyReleased(int keyCode) {
		this.setKey(keyCode, false);
	}

	/**
	 * Codes -6 and -7 count as the left and right soft keys, and digits map to their own value.
	 * Other keys go through their game action, and a key that maps to no slot is ignored.
	 */
	private void setKey(int keyCode, boolean down) {
		int index = -1;
		if (keyCode == -6) {
			index = LEFT_SOFT_KEY;
		} else if (keyCode == -7) {
			index = RIGHT_SOFT_KEY;
		} else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			index = keyCode - KEY_NUM0;
		} else {
			int action = this.getGameAction(keyCode);
			if (action == UP) {
				index = 2;
			} else if (action == DOWN) {
				index = 8;
			}
		}
		if (index != -1)
			this.keyStates[index] = down;
	}

	protected final synchronized void pointerPressed(int x, int y) {
		this.pointerX = x;
		this.pointerY = y;
		// pressY stays at the press point through drags, for getDragOffset.
		this.pressY = y;
		this.pointerPressed = true;
	}

	protected final synchronized void pointerDragged(int x, int y) {
		this.pointerX = x;
		this.pointerY = y;
		this.pointerDragged = true;
	}

	protected final synchronized void pointerReleased(int x, int y) {
		this.pointerX = x;
		this.pointerY = y;
		this.pointerPressed = false;
		this.pointerDragged = false;
		this.pointerReleased = true;
	}

	/**
	 * Positive when the pointer has moved up since the press: pressed at 150 and now at 120 gives
	 * 30.
	 */
	public final int getDragOffset() {
		return this.pressY - this.pointerY;
	}

	/**
	 * The right and bottom edges are exclusive.
	 */
	public final boolean isPointerInRect(int x, int y, int width, int height) {
		return this.pointerX >= x && this.pointerX < x + width && this.pointerY >= y && this.pointerY < y + height;
	}
}
