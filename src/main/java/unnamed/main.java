/*
 * Starts the program: makes the shared canvas that other classes reach through main.canvas, shows
 * it and opens page 0. Only then does it start the loop thread, so the first tick already has a
 * dialog.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class main extends MIDlet {
	public static MainCanvas canvas;

	protected final void startApp() {
		// A resumed MIDlet keeps its canvas and loop.
		if (canvas != null)
			return;
		canvas = new MainCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		ActionManager.getInstance().performAction((byte) 0);
		new Thread(canvas).start();
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
	}
}
