package res;

/**
 * Ids of the app-lock keypad buttons (layout lock_screen).
 */
public final class ViewIds {
    public static final int keypad0 = R.id.keypad0;
    public static final int keypad1 = R.id.keypad1;
    public static final int keypad2 = R.id.keypad2;
    public static final int keypad3 = R.id.keypad3;
    public static final int keypad4 = R.id.keypad4;
    public static final int keypad5 = R.id.keypad5;
    public static final int keypad6 = R.id.keypad6;
    public static final int keypad7 = R.id.keypad7;
    public static final int keypad8 = R.id.keypad8;
    public static final int keypad9 = R.id.keypad9;
    public static final int keypadDelete = R.id.keypadDelete;
    public static final int keypadBack = R.id.keypadBack;
}
