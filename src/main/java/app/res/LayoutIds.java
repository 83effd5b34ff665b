/*
 * Holds int IDs in the 0x7F04 block, each value being 2130968576 plus the hex suffix of its field
 * name. This keeps the values distinct within the class and apart from the other blocks in this
 * package. The names are listed in ascending suffix order, so the values also ascend down the
 * list.
 */
package app.res;

/**
 * The fields are public, static and not final. They are read at run time, can be reassigned by any
 * code, and are not constant expressions, so they cannot be used as switch case labels.
 */
public final class LayoutIds {
	/**
	 * Worked value: 0x3F is 63, and 2130968576 + 63 = 2130968639.
	 */
	public static int layout_003f = 2130968639;
	public static int layout_0047 = 2130968647;
	public static int layout_0065 = 2130968677;
	public static int layout_0086 = 2130968710;
	public static int layout_0088 = 2130968712;
	public static int layout_008a = 2130968714;
	public static int layout_008b = 2130968715;
	public static int layout_00c9 = 2130968777;
	public static int layout_00d8 = 2130968792;
	public static int layout_00e7 = 2130968807;
	public static int layout_00eb = 2130968811;
	public static int layout_010a = 2130968842;
	public static int layout_0110 = 2130968848;
	public static int layout_0111 = 2130968849;
	public static int layout_0113 = 2130968851;
	public static int layout_0115 = 2130968853;
	public static int layout_0123 = 2130968867;
	public static int layout_0125 = 2130968869;
	public static int layout_012c = 2130968876;
	public static int layout_0133 = 2130968883;
	public static int layout_013a = 2130968890;
	public static int layout_013c = 2130968892;
	/**
	 * Larger suffixes follow the same sum: 0x1BF is 447, so 2130968576 + 447 = 2130969023.
	 */
	public static int layout_01bf = 2130969023;
	public static int layout_01c1 = 2130969025;
	public static int layout_01c2 = 2130969026;
	public static int layout_01c3 = 2130969027;
	public static int layout_01ee = 2130969070;
	public static int layout_0210 = 2130969104;
	public static int layout_0274 = 2130969204;
	public static int layout_0275 = 2130969205;
	public static int layout_02f3 = 2130969331;
	public static int layout_0316 = 2130969366;
	public static int layout_0317 = 2130969367;
	public static int layout_031a = 2130969370;
	public static int layout_0324 = 2130969380;
	public static int layout_0325 = 2130969381;
	public static int layout_032a = 2130969386;
	public static int layout_032c = 2130969388;
	public static int layout_032f = 2130969391;
	public static int layout_0334 = 2130969396;
	public static int layout_0336 = 2130969398;
	public static int layout_0339 = 2130969401;
	public static int layout_033a = 2130969402;
	public static int layout_035f = 2130969439;
	public static int layout_0362 = 2130969442;
	public static int layout_0363 = 2130969443;
	public static int layout_0365 = 2130969445;
	public static int layout_0366 = 2130969446;
	public static int layout_0367 = 2130969447;
	public static int layout_0368 = 2130969448;
	public static int layout_0369 = 2130969449;
	public static int layout_036d = 2130969453;
	public static int layout_036e = 2130969454;
	public static int layout_036f = 2130969455;
	public static int layout_0371 = 2130969457;
	public static int layout_0372 = 2130969458;
	public static int layout_0374 = 2130969460;
	public static int layout_0375 = 2130969461;
	public static int layout_038c = 2130969484;
	public static int layout_038d = 2130969485;
	public static int layout_0391 = 2130969489;
	public static int layout_03dd = 2130969565;
	public static int layout_042b = 2130969643;
	public static int layout_042d = 2130969645;
	/**
	 * Suffixes 044b to 0452 form an unbroken run of eight, giving the values 2130969675 to
	 * 2130969682.
	 */
	public static int layout_044b = 2130969675;
	public static int layout_044c = 2130969676;
	public static int layout_044d = 2130969677;
	public static int layout_044e = 2130969678;
	public static int layout_044f = 2130969679;
	public static int layout_0450 = 2130969680;
	public static int layout_0451 = 2130969681;
	public static int layout_0452 = 2130969682;
	public static int layout_046f = 2130969711;
	public static int layout_048c = 2130969740;
	public static int layout_049b = 2130969755;
	public static int layout_04ad = 2130969773;
	public static int layout_04ba = 2130969786;
	public static int layout_04cb = 2130969803;
	public static int layout_04d6 = 2130969814;
	public static int layout_0505 = 2130969861;
	/**
	 * Last field: 0x509 is 1289, giving 2130969865.
	 */
	public static int layout_0509 = 2130969865;
}
