/*
 * Four public static, non-final int fields whose values ascend in declaration order.
 */
package app.resids;

public final class IdsE {
    public static int resIdEA = 2131492892;
    public static int resIdEB = 2131492896;
    public static int resIdEC = 2131492897;
    public static int resIdED = 2131493011;
}
