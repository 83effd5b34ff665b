/*
 * Holds int IDs that all share the upper half 0x7F08, with the low 16 bits equal to the hex suffix
 * of the field name. The class has no methods or state beyond these static fields.
 */
package app.res;

public final class ArrayIds {
	/**
	 * Worked value: 0x7F080000 is 2131230720, and adding 0xA0 (160) gives 2131230880.
	 */
	public static int array_00a0 = 2131230880;
	public static int array_00a9 = 2131230889;
	public static int array_00bf = 2131230911;
	public static int array_00c9 = 2131230921;
	public static int array_00db = 2131230939;
	public static int array_00dd = 2131230941;
	public static int array_00e5 = 2131230949;
	public static int array_00e6 = 2131230950;
	public static int array_00e7 = 2131230951;
	public static int array_00f0 = 2131230960;
	public static int array_00f1 = 2131230961;
	public static int array_00f3 = 2131230963;
	public static int array_00f9 = 2131230969;
	/**
	 * A suffix past 0xFF still fits in the low half: 2131230720 + 0x109 (265) = 2131230985.
	 */
	public static int array_0109 = 2131230985;
}
