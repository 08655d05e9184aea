/*
 * Records an image number with a column, a y and an anchor; height starts at zero.
 */
package unnamed;

public final class ImageItem {
	public int imageId;
	public int column;
	public int y;
	public int anchor;
	public int height;

	public ImageItem(int imageId, int column, int y, int anchor) {
		this.imageId = imageId;
		this.column = column;
		this.y = y;
		this.anchor = anchor;
	}
}
