/*
 * Holds int IDs in the 0x7F09 block, each value being 2131296256 plus the hex suffix of the name.
 * The suffixes are all different, so no two fields share a value. The fields stay assignable like
 * those of the other classes here, so the number read is whatever was last stored.
 */
package app.res;

/**
 * These are not compile-time constants, so switch case labels cannot use them, and a reassignment
 * is seen by every later read.
 */
public final class IdIds {
	/**
	 * Worked value: 0x83 is 131, and 2131296256 + 131 = 2131296387.
	 */
	public static int id_0083 = 2131296387;
	public static int id_008e = 2131296398;
	public static int id_0090 = 2131296400;
	public static int id_009a = 2131296410;
	public static int id_00b4 = 2131296436;
	public static int id_00b5 = 2131296437;
	public static int id_00f9 = 2131296505;
	public static int id_011a = 2131296538;
	public static int id_014c = 2131296588;
	public static int id_014d = 2131296589;
	public static int id_014e = 2131296590;
	public static int id_0151 = 2131296593;
	public static int id_0153 = 2131296595;
	public static int id_0154 = 2131296596;
	public static int id_0156 = 2131296598;
	public static int id_015d = 2131296605;
	public static int id_0163 = 2131296611;
	public static int id_0165 = 2131296613;
	public static int id_0166 = 2131296614;
	public static int id_0167 = 2131296615;
	public static int id_0168 = 2131296616;
	public static int id_016a = 2131296618;
	public static int id_016b = 2131296619;
	public static int id_016c = 2131296620;
	public static int id_016d = 2131296621;
	public static int id_016e = 2131296622;
	public static int id_016f = 2131296623;
	public static int id_0172 = 2131296626;
	public static int id_0173 = 2131296627;
	public static int id_0174 = 2131296628;
	public static int id_0175 = 2131296629;
	public static int id_0179 = 2131296633;
	public static int id_017b = 2131296635;
	public static int id_017c = 2131296636;
	public static int id_017d = 2131296637;
	public static int id_017e = 2131296638;
	public static int id_017f = 2131296639;
	public static int id_0182 = 2131296642;
	public static int id_0183 = 2131296643;
	public static int id_0184 = 2131296644;
	public static int id_0185 = 2131296645;
	public static int id_0186 = 2131296646;
	public static int id_0187 = 2131296647;
	/**
	 * Suffixes 019b through 01a8 are all present from here, so these fourteen values run without
	 * gaps from 2131296667 to 2131296680.
	 */
	public static int id_019b = 2131296667;
	public static int id_019c = 2131296668;
	public static int id_019d = 2131296669;
	public static int id_019e = 2131296670;
	public static int id_019f = 2131296671;
	public static int id_01a0 = 2131296672;
	public static int id_01a1 = 2131296673;
	public static int id_01a2 = 2131296674;
	public static int id_01a3 = 2131296675;
	public static int id_01a4 = 2131296676;
	public static int id_01a5 = 2131296677;
	public static int id_01a6 = 2131296678;
	public static int id_01a7 = 2131296679;
	public static int id_01a8 = 2131296680;
	public static int id_01d3 = 2131296723;
	public static int id_01f0 = 2131296752;
	public static int id_01fc = 2131296764;
	public static int id_01fd = 2131296765;
	/**
	 * The run from 0238 to 0240 skips 023a, so 2131296826 is not among these values.
	 */
	public static int id_0238 = 2131296824;
	public static int id_0239 = 2131296825;
	public static int id_023b = 2131296827;
	public static int id_023c = 2131296828;
	public static int id_023d = 2131296829;
	public static int id_023e = 2131296830;
	public static int id_023f = 2131296831;
	public static int id_0240 = 2131296832;
	public static int id_025b = 2131296859;
	/**
	 * Last field: 0x263 is 611, giving 2131296867.
	 */
	public static int id_0263 = 2131296867;
}
