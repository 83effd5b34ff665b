/*
 * Groups twenty-five public static int fields whose values rise strictly in declaration order,
 * with some neighbours one apart, such as resIdDH to resIdDJ.
 */
package app.resids;

/**
 * The fields are static but not final, so they are not compile-time constants: callers read the
 * current value at run time, any code can overwrite them, and none can be used as a switch case
 * label or annotation argument.
 */
public final class IdsD {
    public static int resIdDA = 2131296332;
    public static int resIdDB = 2131296347;
    public static int resIdDC = 2131296486;
    public static int resIdDD = 2131296487;
    public static int resIdDE = 2131296501;
    public static int resIdDF = 2131296502;
    public static int resIdDG = 2131296527;
    public static int resIdDH = 2131296540;
    public static int resIdDI = 2131296541;
    public static int resIdDJ = 2131296542;
    public static int resIdDK = 2131296547;
    public static int resIdDL = 2131296548;
    public static int resIdDM = 2131296572;
    public static int resIdDN = 2131296573;
    public static int resIdDO = 2131296608;
    public static int resIdDP = 2131296649;
    public static int resIdDQ = 2131296704;
    public static int resIdDR = 2131296746;
    public static int resIdDS = 2131296747;
    public static int resIdDT = 2131296770;
    public static int resIdDU = 2131296771;
    public static int resIdDV = 2131296833;
    public static int resIdDW = 2131296834;
    public static int resIdDX = 2131296835;
    public static int resIdDY = 2131296838;
}
