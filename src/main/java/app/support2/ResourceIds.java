/*
 * Holds a single mutable static layout resource identifier.
 */
package app.support2;

public final class ResourceIds {
    public static int layoutId = 2130903056;
}
