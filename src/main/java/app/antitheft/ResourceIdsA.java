/*
 * Holds one mutable static resource identifier for this package.
 */
package app.antitheft;

public final class ResourceIdsA {

    public static int firstResourceId = 0x7f050000;
}
