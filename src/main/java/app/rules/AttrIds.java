/*
 * Holds integer attribute resource identifiers in public static fields that are not final, so any
 * code can reassign them.
 */
package app.rules;

public final class AttrIds {
    public static int attr7f030000 = 2130903040;
    public static int attr7f030001 = 2130903041;
    public static int attr7f030006 = 2130903046;
    public static int attr7f030007 = 2130903047;
    public static int attr7f030009 = 2130903049;
    public static int attr7f03000a = 2130903050;
    public static int attr7f03000b = 2130903051;
    public static int attr7f03000d = 2130903053;
    public static int attr7f03000e = 2130903054;
    public static int attr7f030011 = 2130903057;
}
