/*
 * Opens a numbered page: reads its whole text resource through readText, loads every numbered
 * image, gives both to a new TextPanel and makes that panel the canvas's active dialog. A resource
 * that is missing or unreadable is only reported, and the current dialog stays on screen.
 * getInstance makes one shared manager on first call.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ActionManager {
	private static ActionManager instance;

	public static ActionManager getInstance() {
		if (instance == null)
			return instance = new ActionManager();
		return instance;
	}

	// Opens page actionId: the resource /actionId.txt holds its title, its own action and its content, a line
	// each for the first two.
	public final void performAction(byte actionId) {
		String page;
		try {
			page = this.readText("/" + actionId + ".txt");
		} catch (IOException e) {
			System.out.println("Page " + actionId + " can't be read: " + e);
			return;
		}
		// For "Title\n2\nBody", titleEnd is 5 and actionEnd is 7, which gives title "Title",
		// action 2 and content "Body". A page needs two newlines or a substring call throws.
		int titleEnd = page.indexOf('\n');
		int actionEnd = page.indexOf('\n', titleEnd + 1);
		Hashtable images = new Hashtable();
		try {
			for (int index = 0;; ++index)
				images.put(String.valueOf(index), Image.createImage("/" + index + ".png"));
		} catch (IOException e) {
			// The images end at the first number that has none.
		}
		// setContent only ever shrinks a panel, so each page gets a fresh one.
		TextPanel.instance = null;
		TextPanel panel = TextPanel.getInstance();
		// The cast keeps the low eight bits, so an action of 200 becomes -56. trim drops spaces or
		// a carriage return around the number.
		panel.setContent(images, page.substring(0, titleEnd), page.substring(actionEnd + 1),
				(byte) Integer.parseInt(page.substring(titleEnd + 1, actionEnd).trim()));
		main.canvas.activeDialog = panel;
	}

	private String readText(String name) throws IOException {
		InputStream input = this.getClass().getResourceAsStream(name);
		if (input == null)
			throw new IOException("no resource " + name);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		int count;
		while ((count = input.read(buffer)) != -1)
			output.write(buffer, 0, count);
		input.close();
		return new String(output.toByteArray(), "UTF-8");
	}
}
