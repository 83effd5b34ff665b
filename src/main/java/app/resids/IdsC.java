/*
 * Six public static int fields, not final, declared in ascending order of value; being non-final
 * they cannot serve as switch case labels.
 */
package app.resids;

public final class IdsC {
    public static int resIdCA = 2131230913;
    public static int resIdCB = 2131230914;
    public static int resIdCC = 2131230916;
    public static int resIdCD = 2131230917;
    public static int resIdCE = 2131230919;
    public static int resIdCF = 2131230920;
}
