/*
 * Tracks which package is device owner, keeping it in preferences under LAMBADA_DEVICE_OWNER_KEY.
 * setPermission walks the active admins and reports a new owner with the previous one as
 * transition source. It reports a loss with state 0 when the stored owner is neither among active
 * admins nor device owner any more.
 */
package app.monitor;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import androidx.annotation.NonNull;

import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class DeviceOwnerMonitor extends SpecialPermissionMonitor {
    public static DeviceOwnerMonitor instance;
    public String ownerPackage = "";
    /**
     * True once a non-empty owner has been loaded or observed; a loss event requires it.
     */
    public boolean ownerKnown = false;

    public DeviceOwnerMonitor() {
        super(new HashSet<>(Arrays.asList(EventType.LMB_PERM_DEVICE_OWNER)), "LAMBADA_DEVICE_OWNER_KEY");
    }

    @NonNull
    synchronized public static DeviceOwnerMonitor getInstance() {
        if (instance == null) {
            instance = new DeviceOwnerMonitor();
        }
        return instance;
    }

    @Override
    public void setPermission(boolean isBackgroundData) {
        if (isBackgroundData) {
            // Background passes reload the saved owner, where an empty string means none;
            // otherwise the in-memory value is kept.
            ownerPackage = getPreferences().getString("LAMBADA_DEVICE_OWNER_KEY", "");

            if (!ownerPackage.equals("")) {
                ownerKnown = true;
            }
        }

        if (!isActive()) {
            return;
        }

        DevicePolicyManager dpm = getContext().getSystemService(DevicePolicyManager.class);
        List<ComponentName> active = dpm.getActiveAdmins();

        boolean flag = false;
        if (active != null) {
            for (ComponentName componentName : active) {
                if (!isActive()) {
                    return;
                }

                String packageName = componentName.getPackageName();

                // Marks that the stored owner is still among the active admins, which suppresses
                // the loss check below.
                if (ownerPackage.equals(packageName)) {
                    flag = true;
                }

                // A new device owner is reported with the old owner as transition source, empty
                // when none was known, and the method returns so no loss is checked in the same
                // pass.
                if (dpm.isDeviceOwnerApp(packageName) && !ownerPackage.equals(packageName)) {
                    AppSnapshot event = new AppSnapshot(EventType.LMB_PERM_DEVICE_OWNER, packageName, isBackgroundData)
                            .putValue(EventKey.INTEGER_STATE, 1).putValue(EventKey.STRING_TRANSITION_FROM, ownerPackage);
                    dispatchEvent(event);
                    ownerPackage = packageName;
                    savePreference(ownerPackage);
                    ownerKnown = true;
                    return;
                }
            }
        }

        if (!flag && ownerKnown && !dpm.isDeviceOwnerApp(ownerPackage) && !ownerPackage.equals("")) {
            AppSnapshot event = new AppSnapshot(EventType.LMB_PERM_DEVICE_OWNER, ownerPackage, isBackgroundData)
                    .putValue(EventKey.INTEGER_STATE, 0).putValue(EventKey.STRING_TRANSITION_FROM, "");
            dispatchEvent(event);
            ownerPackage = "";
            savePreference(ownerPackage);
            ownerKnown = false;
        }
    }
}
