/*
 * Holds one public static int that is not final, so any code can reassign it at run time.
 */
package app.resids;

public final class IdsB {
    public static int resIdB = 2131034122;
}
