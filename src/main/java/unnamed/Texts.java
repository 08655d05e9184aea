/*
 * Shared static label strings that any code may reassign.
 */
package unnamed;

public final class Texts {
	public static String closeLabel = "Close";
	public static String actionLabel = "Open";
}
