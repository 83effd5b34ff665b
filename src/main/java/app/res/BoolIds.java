/*
 * Holds int IDs in the 0x7F06 block, where each value is 2131099648 plus the hex suffix of its
 * name. The fields are int, so they hold identifiers and not true or false settings.
 */
package app.res;

public final class BoolIds {
	public static int bool_004e = 2131099726;
	public static int bool_006a = 2131099754;
	public static int bool_006e = 2131099758;
	public static int bool_006f = 2131099759;
	public static int bool_0070 = 2131099760;
	public static int bool_0071 = 2131099761;
	/**
	 * Example from the second run of suffixes: 0x2CE is 718, and 2131099648 + 718 = 2131100366.
	 */
	public static int bool_02ce = 2131100366;
	public static int bool_02cf = 2131100367;
	public static int bool_02d0 = 2131100368;
	public static int bool_02d1 = 2131100369;
	public static int bool_02d2 = 2131100370;
	public static int bool_02d7 = 2131100375;
	public static int bool_02f0 = 2131100400;
	public static int bool_030b = 2131100427;
	public static int bool_030c = 2131100428;
	public static int bool_030f = 2131100431;
}
