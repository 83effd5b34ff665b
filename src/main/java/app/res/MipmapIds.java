/*
 * Holds one int ID, 2131689491, which is 0x7F0F0000 plus the suffix 0x13 (19).
 */
package app.res;

public final class MipmapIds {
	public static int mipmap_0013 = 2131689491;
}
