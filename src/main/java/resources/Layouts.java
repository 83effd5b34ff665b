package resources;

/**
 * Layouts of the app-lock screen.
 */
public final class Layouts {
    public static final int lockScreen = R.layout.lock_screen;
}
