/*
 * Static layout sizes that classes share without an instance.
 */
package unnamed;

public final class Metrics {
	public static int scale = 1;
	public static int margin = 4;
	// The fonts' heights, set by the canvas before a panel is made.
	public static int fontHeight;
	public static int rowHeight;
	public static int labelHeight;
}
