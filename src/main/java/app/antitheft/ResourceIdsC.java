/*
 * Holds three mutable static resource identifiers; unused warnings are suppressed.
 */
package app.antitheft;

@SuppressWarnings("unused")
public final class ResourceIdsC {

    public static int thirdResourceId = 0x7f110036;
    public static int fourthResourceId = 0x7f110037;
    public static int fifthResourceId = 0x7f110067;
}
