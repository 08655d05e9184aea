/*
 * Base for each dialog the canvas shows. Subclasses answer commands and relayout. update turns
 * soft-key presses or bottom-bar taps into onCommand calls, and paint draws the bar with the keys'
 * labels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
	public SoftKey leftSoftKey;
	public SoftKey rightSoftKey;

	public abstract void onCommand(int command, int param);

	public abstract void relayout();

	// Fires a soft key once per press, by its key or by a tap on its half of the bottom bar.
	public void update() {
		MainCanvas canvas = main.canvas;
		// A released tap in the bar's left half fires the left key, and one anywhere else in the
		// bar fires the right key: on a 176 px screen, x 166 is right.
		boolean barTapped = canvas.pointerReleased && canvas.pointerY >= canvas.screenHeight - canvas.bottomBarHeight;
		if (canvas.keyStates[MainCanvas.LEFT_SOFT_KEY] || barTapped && canvas.pointerX < canvas.screenWidth / 2) {
			// Clearing the flag makes a held key fire once. Left wins when both keys are set.
			canvas.keyStates[MainCanvas.LEFT_SOFT_KEY] = false;
			this.fire(this.leftSoftKey);
		} else if (canvas.keyStates[MainCanvas.RIGHT_SOFT_KEY] || barTapped) {
			canvas.keyStates[MainCanvas.RIGHT_SOFT_KEY] = false;
			this.fire(this.rightSoftKey);
		}
	}

	private void fire(SoftKey key) {
		if (key != null)
			this.onCommand(key.command, 0);
	}

	public void paint(Graphics graphics) {
		MainCanvas canvas = main.canvas;
		// Undoes any translation and clip left on the graphics, so the bar lands at the screen's
		// bottom.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
		int barY = canvas.screenHeight - canvas.bottomBarHeight;
		graphics.setColor(0x181818);
		graphics.fillRect(0, barY, canvas.screenWidth, canvas.bottomBarHeight);
		if (this.leftSoftKey != null)
			canvas.labelFont.drawString(graphics, this.leftSoftKey.label, 4, barY + 2, 0);
		if (this.rightSoftKey != null)
			canvas.labelFont.drawString(graphics, this.rightSoftKey.label, canvas.screenWidth - 4, barY + 2, 1);
	}
}
