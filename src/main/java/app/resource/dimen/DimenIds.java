/*
 * Holds one non-final int field whose value matches the hex digits in its name.
 */
package app.resource.dimen;

public abstract class DimenIds {
	public static int dimen7f0b001e = 0x7F0B001E;
}
