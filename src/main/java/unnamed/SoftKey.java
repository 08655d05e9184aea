/*
 * Pairs a bottom-bar label with the command that Screen passes to onCommand.
 */
package unnamed;

public final class SoftKey {
	public String label;
	public int command;

	public SoftKey(String label, int command) {
		this.label = label;
		this.command = command;
	}
}
