/*
 * Holds int IDs in the 0x7F07 block, where every value equals 2131165184 plus the hex suffix of
 * its name. The values within the class are therefore distinct, and none falls in the block of
 * another class in this package. Like the sibling classes, the fields are public, static and not
 * final, and they are set when the class is initialized.
 */
package app.res;

/**
 * Because the fields are not final, they are not compile-time constants. Code in other classes
 * reads the current value at run time instead of having it inlined. Any code can assign a new
 * value, and all later reads then see it. The fields also cannot be used as case labels in a
 * switch.
 */
public final class DimenIds {
	/**
	 * Worked value: 0xC8 is 200, and 2131165184 + 200 = 2131165384.
	 */
	public static int dimen_00c8 = 2131165384;
	public static int dimen_00d7 = 2131165399;
	public static int dimen_00fa = 2131165434;
	public static int dimen_00fc = 2131165436;
	public static int dimen_00fe = 2131165438;
	public static int dimen_00ff = 2131165439;
	public static int dimen_015a = 2131165530;
	public static int dimen_01cb = 2131165643;
	public static int dimen_01cc = 2131165644;
	public static int dimen_01de = 2131165662;
	public static int dimen_01e0 = 2131165664;
	public static int dimen_01e9 = 2131165673;
	public static int dimen_01ea = 2131165674;
	public static int dimen_01ed = 2131165677;
	public static int dimen_01f0 = 2131165680;
	public static int dimen_0234 = 2131165748;
	public static int dimen_0235 = 2131165749;
	public static int dimen_0236 = 2131165750;
	public static int dimen_023c = 2131165756;
	public static int dimen_023f = 2131165759;
	public static int dimen_0244 = 2131165764;
	public static int dimen_0245 = 2131165765;
	public static int dimen_0246 = 2131165766;
	public static int dimen_0247 = 2131165767;
	public static int dimen_0248 = 2131165768;
	public static int dimen_0249 = 2131165769;
	/**
	 * Declared out of numeric order. Each initializer is independent, so order does not change any
	 * value: 0x63 is 99, giving 2131165283.
	 */
	public static int dimen_0063 = 2131165283;
	public static int dimen_024a = 2131165770;
	public static int dimen_024b = 2131165771;
	public static int dimen_024c = 2131165772;
	public static int dimen_024d = 2131165773;
	public static int dimen_0251 = 2131165777;
	public static int dimen_0252 = 2131165778;
	public static int dimen_0259 = 2131165785;
	public static int dimen_025a = 2131165786;
	public static int dimen_025c = 2131165788;
	public static int dimen_0261 = 2131165793;
	public static int dimen_0262 = 2131165794;
	/**
	 * Gaps in the suffixes leave gaps in the values. For example, 0x282 and 0x283 map to
	 * 2131165826 and 2131165827, while 0x285 skips to 2131165829.
	 */
	public static int dimen_0282 = 2131165826;
	public static int dimen_0283 = 2131165827;
	public static int dimen_0285 = 2131165829;
	public static int dimen_0289 = 2131165833;
	public static int dimen_028a = 2131165834;
	public static int dimen_028b = 2131165835;
	public static int dimen_0296 = 2131165846;
	public static int dimen_0297 = 2131165847;
	public static int dimen_0298 = 2131165848;
	public static int dimen_0299 = 2131165849;
	public static int dimen_029a = 2131165850;
	public static int dimen_029b = 2131165851;
	public static int dimen_02b1 = 2131165873;
	public static int dimen_02b3 = 2131165875;
	public static int dimen_02c5 = 2131165893;
	public static int dimen_02d0 = 2131165904;
	public static int dimen_02d1 = 2131165905;
	public static int dimen_02d2 = 2131165906;
	public static int dimen_02dd = 2131165917;
	public static int dimen_02df = 2131165919;
	public static int dimen_02e4 = 2131165924;
	public static int dimen_02e9 = 2131165929;
	public static int dimen_02ef = 2131165935;
	public static int dimen_02f2 = 2131165938;
	public static int dimen_02f4 = 2131165940;
	public static int dimen_02f8 = 2131165944;
	public static int dimen_02f9 = 2131165945;
	public static int dimen_02fa = 2131165946;
	public static int dimen_02fb = 2131165947;
	public static int dimen_02fc = 2131165948;
	public static int dimen_02fd = 2131165949;
	public static int dimen_02ff = 2131165951;
	public static int dimen_0305 = 2131165957;
	public static int dimen_030c = 2131165964;
	public static int dimen_030d = 2131165965;
	public static int dimen_030e = 2131165966;
	public static int dimen_030f = 2131165967;
	public static int dimen_0314 = 2131165972;
	/**
	 * The low-suffix run resumes here after the higher block, continuing on from dimen_0063 with
	 * 2131165184 + 100 = 2131165284.
	 */
	public static int dimen_0064 = 2131165284;
	public static int dimen_0065 = 2131165285;
	public static int dimen_006a = 2131165290;
	public static int dimen_006b = 2131165291;
	public static int dimen_006d = 2131165293;
	public static int dimen_006e = 2131165294;
	public static int dimen_0072 = 2131165298;
	public static int dimen_0076 = 2131165302;
	public static int dimen_0077 = 2131165303;
	public static int dimen_007c = 2131165308;
	public static int dimen_0082 = 2131165314;
	public static int dimen_008b = 2131165323;
	public static int dimen_008c = 2131165324;
	public static int dimen_008f = 2131165327;
	public static int dimen_0091 = 2131165329;
	public static int dimen_0092 = 2131165330;
	public static int dimen_00b9 = 2131165369;
	public static int dimen_00ba = 2131165370;
	public static int dimen_00bb = 2131165371;
	public static int dimen_00bc = 2131165372;
	public static int dimen_00bd = 2131165373;
	public static int dimen_00be = 2131165374;
	public static int dimen_00bf = 2131165375;
	public static int dimen_00c2 = 2131165378;
	/**
	 * Last field: 0xC6 is 198, so the value is 2131165382.
	 */
	public static int dimen_00c6 = 2131165382;
}
