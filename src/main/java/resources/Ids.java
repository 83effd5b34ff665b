package resources;

/**
 * View ids of the app-lock screen (layout lock_screen).
 */
public final class Ids {
    public static final int fragmentContainer = R.id.fragmentContainer;
    public static final int description = R.id.description;
    public static final int unlockButton = R.id.unlockButton;
    public static final int infoText = R.id.infoText;
    public static final int watermark = R.id.watermark;
    public static final int watermarkContainer = R.id.watermarkContainer;
}
