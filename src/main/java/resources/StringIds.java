package resources;

/**
 * Strings of the chat protection notifications.
 */
public final class StringIds {
    public static final int notificationTitle = R.string.zenlavex_threat_detected;
}
