package app.res;

/**
 * Type byte 0x02. For example, 2130837529 is 0x7F020019. Entry 0x001D is not declared here.
 */
public final class DrawableIds {
	public static int drawable_0019 = 2130837529;
	public static int drawable_001a = 2130837530;
	public static int drawable_001b = 2130837531;
	public static int drawable_001c = 2130837532;
	public static int drawable_001e = 2130837534;
	public static int drawable_001f = 2130837535;
	public static int drawable_0020 = 2130837536;
	public static int drawable_0021 = 2130837537;
}
