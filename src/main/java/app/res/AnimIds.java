/*
 * Holds four int IDs whose values run one apart, from 2130771997 (0x7F01001D) to 2130772000
 * (0x7F010020), matching the hex suffixes of their names.
 */
package app.res;

public final class AnimIds {
	public static int anim_001d = 2130771997;
	public static int anim_001e = 2130771998;
	public static int anim_001f = 2130771999;
	public static int anim_0020 = 2130772000;
}
