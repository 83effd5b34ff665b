/*
 * Holds a second mutable static resource identifier, marked unused.
 */
package app.antitheft;

@SuppressWarnings("unused")
public final class ResourceIdsB {

    public static int secondResourceId = 0x7f060312;
}
