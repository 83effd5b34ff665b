/*
 * Holds three int IDs in the 0x7F0A block, each being 2131361792 plus the name's hex suffix; for
 * example, suffix 2 gives 2131361794.
 */
package app.res;

public final class IntegerIds {
	public static int integer_0002 = 2131361794;
	public static int integer_0027 = 2131361831;
	public static int integer_0033 = 2131361843;
}
