/*
 * Holds int IDs in the 0x7F0C block, each value being 2131492864 plus the hex suffix of the field
 * name; for example, 0x28 (40) gives 2131492904. The fields are static and not final, so they are
 * read at run time and cannot serve as switch case labels.
 */
package app.res;

public final class MenuIds {
	public static int menu_0028 = 2131492904;
	public static int menu_002c = 2131492908;
	public static int menu_002d = 2131492909;
	public static int menu_002f = 2131492911;
	/**
	 * Suffixes 0030 to 0036 are consecutive, so these values step by one from 2131492912 to
	 * 2131492918.
	 */
	public static int menu_0030 = 2131492912;
	public static int menu_0031 = 2131492913;
	public static int menu_0032 = 2131492914;
	public static int menu_0033 = 2131492915;
	public static int menu_0034 = 2131492916;
	public static int menu_0035 = 2131492917;
	public static int menu_0036 = 2131492918;
	public static int menu_004b = 2131492939;
	public static int menu_004c = 2131492940;
	public static int menu_004d = 2131492941;
	public static int menu_004f = 2131492943;
	public static int menu_0050 = 2131492944;
	public static int menu_0051 = 2131492945;
	public static int menu_005a = 2131492954;
	public static int menu_005b = 2131492955;
	public static int menu_005c = 2131492956;
	public static int menu_005e = 2131492958;
	public static int menu_0060 = 2131492960;
	public static int menu_0063 = 2131492963;
	public static int menu_0064 = 2131492964;
	public static int menu_0067 = 2131492967;
	public static int menu_0069 = 2131492969;
	public static int menu_006a = 2131492970;
	public static int menu_0070 = 2131492976;
	public static int menu_0071 = 2131492977;
	public static int menu_0072 = 2131492978;
	public static int menu_0073 = 2131492979;
}
