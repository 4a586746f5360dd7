/*
 * Holds layout resource identifiers as public static int fields, each equal to the hex number
 * written in its name. Because the fields are not final, readers get the current field value
 * rather than a compiled-in copy.
 */
package app.resource.ids;

/**
 * Abstract and without instance state; only its static fields carry data.
 */
public abstract class LayoutIds {
	public static int layout7f0b0001 = 0x7F0B0001;
	public static int layout7f0b0003 = 0x7F0B0003;
	public static int layout7f0b0004 = 0x7F0B0004;
	public static int layout7f0b0006 = 0x7F0B0006;
	public static int layout7f0b000c = 0x7F0B000C;
	public static int layout7f0b000d = 0x7F0B000D;
	public static int layout7f0b000e = 0x7F0B000E;
	public static int layout7f0b000f = 0x7F0B000F;
	public static int layout7f0b0010 = 0x7F0B0010;
	public static int layout7f0b0011 = 0x7F0B0011;
	public static int layout7f0b0012 = 0x7F0B0012;
	public static int layout7f0b0013 = 0x7F0B0013;
	public static int layout7f0b0014 = 0x7F0B0014;
	public static int layout7f0b0016 = 0x7F0B0016;
	public static int layout7f0b0017 = 0x7F0B0017;
	public static int layout7f0b0018 = 0x7F0B0018;
	public static int layout7f0b001c = 0x7F0B001C;
	public static int layout7f0b0075 = 0x7F0B0075;
}
