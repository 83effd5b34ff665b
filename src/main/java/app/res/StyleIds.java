/*
 * Holds int IDs in the 0x7F12 block, each equal to 2131886080 plus the hex suffix of its field
 * name; for example, 0x123 (291) gives 2131886371. The fields are static and not final, so other
 * code reads their current values at run time and cannot use them as switch case labels.
 */
package app.res;

public final class StyleIds {
	public static int style_0123 = 2131886371;
	public static int style_0196 = 2131886486;
	public static int style_01c4 = 2131886532;
	public static int style_01fa = 2131886586;
	public static int style_0204 = 2131886596;
	public static int style_0229 = 2131886633;
	public static int style_0326 = 2131886886;
	public static int style_036d = 2131886957;
	public static int style_036e = 2131886958;
	public static int style_036f = 2131886959;
	public static int style_0370 = 2131886960;
	public static int style_0371 = 2131886961;
	public static int style_0372 = 2131886962;
	public static int style_0373 = 2131886963;
	public static int style_0375 = 2131886965;
	public static int style_0376 = 2131886966;
	public static int style_0377 = 2131886967;
	public static int style_0388 = 2131886984;
	public static int style_03b8 = 2131887032;
	public static int style_0400 = 2131887104;
	public static int style_0402 = 2131887106;
	public static int style_0405 = 2131887109;
	public static int style_042f = 2131887151;
	public static int style_0430 = 2131887152;
	public static int style_0438 = 2131887160;
	public static int style_0444 = 2131887172;
	public static int style_044a = 2131887178;
	/**
	 * Declared after style_044a although its suffix is smaller. The value still follows the sum,
	 * since 0x446 is 1094, giving 2131887174, so declaration order has no effect.
	 */
	public static int style_0446 = 2131887174;
	public static int style_044b = 2131887179;
	public static int style_0450 = 2131887184;
	public static int style_0451 = 2131887185;
	public static int style_0452 = 2131887186;
	public static int style_0454 = 2131887188;
	public static int style_0457 = 2131887191;
	public static int style_0458 = 2131887192;
	public static int style_0459 = 2131887193;
	public static int style_0471 = 2131887217;
	public static int style_0472 = 2131887218;
	public static int style_047c = 2131887228;
	public static int style_047d = 2131887229;
	public static int style_047e = 2131887230;
	public static int style_0494 = 2131887252;
	public static int style_049c = 2131887260;
	/**
	 * Last field: 0x4A0 is 1184, giving 2131887264.
	 */
	public static int style_04a0 = 2131887264;
}
