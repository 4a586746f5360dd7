/*
 * Holds string resource identifiers as non-final public static int fields, each equal to the hex
 * number in its name, so they are read at run time rather than inlined.
 */
package app.resource.ids;

public abstract class StringIds {
	public static int string7f100006 = 0x7F100006;
	public static int string7f10000d = 0x7F10000D;
	public static int string7f10000e = 0x7F10000E;
	public static int string7f10000f = 0x7F10000F;
	public static int string7f100010 = 0x7F100010;
	public static int string7f100011 = 0x7F100011;
	public static int string7f100012 = 0x7F100012;
	public static int string7f100013 = 0x7F100013;
	public static int string7f100014 = 0x7F100014;
	public static int string7f100015 = 0x7F100015;
	public static int string7f100016 = 0x7F100016;
}
