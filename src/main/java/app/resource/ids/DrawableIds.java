/*
 * Holds drawable resource identifiers as public static int fields, each set to the hex number
 * spelled out in its own name, so callers refer to an identifier by field name instead of writing
 * the literal. The fields are not final, so Java does not inline them as compile-time constants:
 * every read sees the field's current value, and an assignment anywhere changes it for all later
 * readers.
 */
package app.resource.ids;

/**
 * Abstract, so it cannot be instantiated directly; it has only static fields to read.
 */
public abstract class DrawableIds {
	public static int drawable7f0801e3 = 0x7F0801E3;
	public static int drawable7f0801e4 = 0x7F0801E4;
	public static int drawable7f0801f2 = 0x7F0801F2;
	public static int drawable7f0801f3 = 0x7F0801F3;
	public static int drawable7f0801f4 = 0x7F0801F4;
	public static int drawable7f0801f7 = 0x7F0801F7;
	public static int drawable7f080038 = 0x7F080038;
	public static int drawable7f080039 = 0x7F080039;
	public static int drawable7f08003a = 0x7F08003A;
	public static int drawable7f08003d = 0x7F08003D;
	public static int drawable7f08003e = 0x7F08003E;
	public static int drawable7f080040 = 0x7F080040;
	public static int drawable7f080044 = 0x7F080044;
	public static int drawable7f080046 = 0x7F080046;
	public static int drawable7f080047 = 0x7F080047;
	public static int drawable7f08004f = 0x7F08004F;
	public static int drawable7f080070 = 0x7F080070;
	public static int drawable7f08008c = 0x7F08008C;
	public static int drawable7f08008d = 0x7F08008D;
	public static int drawable7f080096 = 0x7F080096;
	public static int drawable7f080097 = 0x7F080097;
	public static int drawable7f08009d = 0x7F08009D;
	public static int drawable7f0800e0 = 0x7F0800E0;
	public static int drawable7f080124 = 0x7F080124;
	public static int drawable7f080175 = 0x7F080175;
	public static int drawable7f080197 = 0x7F080197;
	public static int drawable7f080198 = 0x7F080198;
	public static int drawable7f080199 = 0x7F080199;
	public static int drawable7f0801aa = 0x7F0801AA;
	public static int drawable7f0801b7 = 0x7F0801B7;
	public static int drawable7f0801bb = 0x7F0801BB;
	public static int drawable7f0801cd = 0x7F0801CD;
}
