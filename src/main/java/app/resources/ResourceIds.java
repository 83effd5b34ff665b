/*
 * Holds a single public, mutable static int resource identifier named resId.
 */
package app.resources;

public final class ResourceIds {

    public static int resId = 2131886769;
}
