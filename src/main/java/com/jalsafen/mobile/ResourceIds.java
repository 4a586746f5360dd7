/*
 * Exposes integer resource ids as public static fields that other code reads by name.
 */
package com.jalsafen.mobile;

// Android resource ids kept as raw values.

public abstract class ResourceIds {

	/**
	 * The fields are not final, so any code can reassign them, and nothing here checks them
	 * against generated resources.
	 */
	public static int accent = 2131034992;
	public static int accentPressed = 2131034993;
	public static int accentStroke = 2131034995;
	public static int cardBackground = 2131034996;
	public static int fieldBackground = 2131034997;
	public static int highlight = 2131034998;
	public static int outline = 2131035000;
	public static int surface = 2131035001;
	public static int surfacePressed = 2131035002;
	public static int textMuted = 2131035003;
	public static int textPrimary = 2131035004;
	public static int resourceIdTwelve = 2131035005;
	public static int resourceIdThirteen = 2131035006;
	public static int resourceIdFourteen = 2131035007;

}
