package appcontext;

/**
 * Told by DeviceLanguageManager when the device language changes.
 */
public interface LanguageListener {
    void onLanguageChanged(String newLanguage);
}
