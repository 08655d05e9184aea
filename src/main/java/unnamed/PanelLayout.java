/*
 * Holds one static layout value shared program-wide, zero by default.
 */
package unnamed;

public final class PanelLayout {
	public static int minHeightExtra = 0;
}
