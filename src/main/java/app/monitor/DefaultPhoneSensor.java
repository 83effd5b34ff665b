/*
 * Reads the default dialer from TelecomManager and reports a change as LMB_PERM_DEFAULT_PHONE,
 * carrying the previous package. The new package then replaces the stored value in memory and in
 * preferences. Any exception from the lookup, dispatch or save is reported and swallowed.
 */
package app.monitor;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.HashSet;

import app.errors.ExceptionReporter;
import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;
import app.logging.LmbLogger;

public class DefaultPhoneSensor extends SpecialPermissionMonitor {
    public static DefaultPhoneSensor instance;
    public static final String logTag = LmbLogger.getInstance().getClassTag(DefaultPhoneSensor.class);

    /**
     * Last reported dialer package; it starts as "".
     */
    public String defaultPhonePackage = "";

    public DefaultPhoneSensor() {
        super(
                new HashSet<>(
                        Arrays.asList(
                                EventType.LMB_PERM_DEFAULT_PHONE)),
                "LAMBADA_DEFAULT_PHONE_KEY");
    }

    @NonNull
    public static synchronized DefaultPhoneSensor getInstance() {
        if (instance == null) instance = new DefaultPhoneSensor();
        return instance;
    }

    @Override
    public void setPermission(
            boolean now
    ) {
        // Reloads the saved package only when now is true.
        if (now) defaultPhonePackage = getPreferences().getString("LAMBADA_DEFAULT_PHONE_KEY", "");
        try {
            String callApp =
                    getContext().getSystemService(android.telecom.TelecomManager.class).getDefaultDialerPackage();
            // A null dialer is skipped, and the active check comes after the lookup.
            if (callApp != null && isActive()) {
                if (!defaultPhonePackage.equals(callApp)) {
                    dispatchEvent(new AppSnapshot(EventType.LMB_PERM_DEFAULT_PHONE, callApp, now)
                            .putValue(EventKey.STRING_OLD_VALUE, defaultPhonePackage));
                    defaultPhonePackage = callApp;
                    savePreference(callApp);
                }
            }
        } catch (Exception e) {
            // If dispatchEvent throws, the in-memory and saved values are left unchanged.
            ExceptionReporter.getInstance().handleException(e);
        }
    }
}
