package app.playmonitor;

import app.context.AppContext;

/**
 * The Play-Store app-reputation monitoring switch, set by the control stage ("enableGPlayScan")
 * and reported with the clean state. On until the control stage turns it off.
 */
public final class MonitorManager {
    private static final String PREFS = "LAMBADA_GPLAY_MONITOR";
    private static final String KEY_ENABLED = "ENABLED";

    private MonitorManager() {
    }

    public static void setEnabled(boolean enabled) {
        AppContext.requireInstance().getPreferences(PREFS).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public static boolean isActive() {
        return AppContext.requireInstance().getPreferences(PREFS).getBoolean(KEY_ENABLED, true);
    }
}
