/*
 * Holds a string, its position and an alignment that starts at zero.
 */
package unnamed;

public final class TextItem {
	public int x;
	public int y;
	public String text;
	public int align;

	public TextItem(int x, int y, String text) {
		this.x = x;
		this.y = y;
		this.text = text;
	}
}
