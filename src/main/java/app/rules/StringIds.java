/*
 * Holds integer string resource identifiers as public, non-final static fields that any code can
 * reassign.
 */
package app.rules;

public final class StringIds {
    public static int string7f110093 = 2131820691;
    public static int string7f110094 = 2131820692;
    public static int string7f110136 = 2131820854;
    public static int string7f110137 = 2131820855;
    public static int string7f110138 = 2131820856;
    public static int string7f110139 = 2131820857;
}
