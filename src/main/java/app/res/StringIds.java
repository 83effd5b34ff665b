/*
 * Holds int IDs in the 0x7F11 block, where each value is 2131820544 plus the hex suffix of the
 * field name. The values therefore ascend with the suffixes and none repeats. The fields are
 * public, static and assignable, and they are read at run time rather than inlined into other
 * classes.
 */
package app.res;

public final class StringIds {
	/**
	 * Worked value: 0x42 is 66, and 2131820544 + 66 = 2131820610.
	 */
	public static int string_0042 = 2131820610;
	public static int string_0043 = 2131820611;
	public static int string_0044 = 2131820612;
	public static int string_0045 = 2131820613;
	public static int string_0050 = 2131820624;
	public static int string_0051 = 2131820625;
	public static int string_0052 = 2131820626;
	public static int string_0053 = 2131820627;
	public static int string_0075 = 2131820661;
	public static int string_0077 = 2131820663;
	public static int string_0097 = 2131820695;
	public static int string_00a3 = 2131820707;
	public static int string_00bf = 2131820735;
	public static int string_00c0 = 2131820736;
	public static int string_00c1 = 2131820737;
	public static int string_00c9 = 2131820745;
	public static int string_00d2 = 2131820754;
	public static int string_00d3 = 2131820755;
	public static int string_00d4 = 2131820756;
	public static int string_00d5 = 2131820757;
	public static int string_00d6 = 2131820758;
	public static int string_00d7 = 2131820759;
	public static int string_00da = 2131820762;
	public static int string_00db = 2131820763;
	public static int string_00dc = 2131820764;
	public static int string_00df = 2131820767;
	/**
	 * Suffixes 00e1 through 00ed are all present, giving thirteen consecutive values from
	 * 2131820769 to 2131820781.
	 */
	public static int string_00e1 = 2131820769;
	public static int string_00e2 = 2131820770;
	public static int string_00e3 = 2131820771;
	public static int string_00e4 = 2131820772;
	public static int string_00e5 = 2131820773;
	public static int string_00e6 = 2131820774;
	public static int string_00e7 = 2131820775;
	public static int string_00e8 = 2131820776;
	public static int string_00e9 = 2131820777;
	public static int string_00ea = 2131820778;
	public static int string_00eb = 2131820779;
	public static int string_00ec = 2131820780;
	public static int string_00ed = 2131820781;
	public static int string_00ef = 2131820783;
	public static int string_00f1 = 2131820785;
	public static int string_00f5 = 2131820789;
	public static int string_00f6 = 2131820790;
	public static int string_00f7 = 2131820791;
	public static int string_00f8 = 2131820792;
	public static int string_00f9 = 2131820793;
	public static int string_00fa = 2131820794;
	public static int string_00fb = 2131820795;
	public static int string_00fc = 2131820796;
	public static int string_0128 = 2131820840;
	/**
	 * Last field: 0x19D is 413, giving 2131820957.
	 */
	public static int string_019d = 2131820957;
}
