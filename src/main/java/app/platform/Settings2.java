package app.platform;

/**
 * A configuration handed out by a SettingsProvider.
 */
public interface Settings2 {
}
