/*
 * Tracks the default SMS app through Telephony.Sms.getDefaultSmsPackage. storedSmsPackage is
 * persisted and drives change detection in setPermission, which dispatches LMB_PERM_DEFAULT_SMS
 * with the old value and then saves the new one. currentSmsPackage is refreshed separately on
 * updateLifecycle and backs getCurrentSmsPackage and isDefaultSms.
 */
package app.monitor;

import android.provider.Telephony;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.HashSet;

import app.context.AppContext;
import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;

public class DefaultSmsSensor extends SpecialPermissionMonitor {
    /**
     * Last reported package, reloaded from preferences when now is true.
     */
    public String storedSmsPackage = "";
    /**
     * Refreshed only in updateLifecycle; it can be null when no default SMS app is set.
     */
    public String currentSmsPackage = "";

    public static DefaultSmsSensor instance;

    public DefaultSmsSensor() {
        super(
                new HashSet<>(
                        Arrays.asList(
                                EventType.LMB_PERM_DEFAULT_SMS)),
                "LAMBADA_DEFAULT_SMS_KEY");
    }

    @NonNull
    public static synchronized DefaultSmsSensor getInstance() {
        if (instance == null) instance = new DefaultSmsSensor();
        return instance;
    }

    @Override
    public void setPermission(
            boolean now
    ) {
        if (now) storedSmsPackage = getPreferences().getString("LAMBADA_DEFAULT_SMS_KEY", "");
        String packageName = Telephony.Sms.getDefaultSmsPackage(getContext());
        // A null package is never reported or saved.
        if (packageName != null && isActive()) {
            if (!storedSmsPackage.equals(packageName)) {
                dispatchEvent(new AppSnapshot(EventType.LMB_PERM_DEFAULT_SMS, packageName, now)
                        .putValue(EventKey.STRING_OLD_VALUE, storedSmsPackage));
                storedSmsPackage = packageName;
                savePreference(packageName);
            }
        }
    }

    public String getCurrentSmsPackage() {
        return currentSmsPackage;
    }

    public boolean isDefaultSms(String packageName) {
        // A null argument is never the default; a null currentSmsPackage also gives false.
        if (packageName == null) return false;
        return packageName.equals(currentSmsPackage);
    }

    @Override
    public void updateLifecycle(
            @NonNull AppContext appContext
    ) {
        currentSmsPackage = Telephony.Sms.getDefaultSmsPackage(appContext);
        super.updateLifecycle(appContext);
    }
}
