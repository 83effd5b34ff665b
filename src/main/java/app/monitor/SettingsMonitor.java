/*
 * Watches four global settings and dispatches a state event when one changes. onSessionEnd starts
 * a thread that reads every value once and sends initial events. After that, each disableRecreate
 * call rereads the settings and reports only values that differ from lastValues.
 */
package app.monitor;

import android.content.ContentResolver;
import android.provider.Settings;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;
import app.logging.LmbLogger;

import java.util.Arrays;
import java.util.HashSet;

public class SettingsMonitor extends BaseFeature {
    /**
     * settingNames and settingTypes are parallel: index i of one pairs with index i of the other.
     */
    public static final String[] settingNames = {"bluetooth_on", "airplane_mode_on", "usb_mass_storage_enabled", "adb_enabled"};
    public static final EventType[] settingTypes = {EventType.LMB_DSTATE_BLUETOOTH, EventType.LMB_DSTATE_AIRPLANE_MODE, EventType.LMB_DSTATE_USB_MSTORAGE, EventType.LMB_DSTATE_ADB};
    public static SettingsMonitor instance;
    public ContentResolver resolver;
    public volatile int[] lastValues = new int[settingNames.length + 1];
    /**
     * Stays true until the initial read finishes; until then disableRecreate does nothing.
     */
    public volatile boolean initial = true;
    public final LmbLogger tagRegistry = LmbLogger.getInstance();
    public final String tag = tagRegistry.getTag(this);

    public SettingsMonitor() {
        super(new HashSet<>(Arrays.asList(EventType.LMB_DSTATE_BLUETOOTH, EventType.LMB_DSTATE_AIRPLANE_MODE, EventType.LMB_DSTATE_USB_MSTORAGE, EventType.LMB_DSTATE_ADB)));
    }

    @NonNull
    synchronized public static SettingsMonitor getInstance() {
        if (instance == null) {
            instance = new SettingsMonitor();
        }
        return instance;
    }

    @Override
    public synchronized void disableRecreate() {
        if (this.initial) {
            return;
        }

        readSettings();
    }

    public final void readSettings() {
        try {
            for (int sIndex = 0; sIndex < settingNames.length && isActive(); sIndex++) {
                // A missing setting throws SettingNotFoundException, which ends the pass, so later
                // indices are not read this time.
                int val = Settings.Global.getInt(resolver, settingNames[sIndex]);

                // Example: if lastValues[1] is 0 and airplane_mode_on reads 1, the slot becomes 1
                // and one airplane-mode event with state 1 is sent; unchanged settings send
                // nothing.
                if (lastValues[sIndex] == val) {
                    continue;
                }

                lastValues[sIndex] = val;

                AppSnapshot event = new AppSnapshot(settingTypes[sIndex], null).putValue(EventKey.INTEGER_STATE, val);
                dispatchEvent(event);
            }
        } catch (Settings.SettingNotFoundException ignored) {
        }
    }

    public final void readInitialSettings() {
        try {
            for (int sIndex = 0; sIndex < settingNames.length; sIndex++) {
                // Returning on deactivation leaves initial true, so later disableRecreate calls
                // keep skipping reads.
                if (!isActive()) {
                    return;
                }

                lastValues[sIndex] = Settings.Global.getInt(resolver, settingNames[sIndex]);
                AppSnapshot event = new AppSnapshot(settingTypes[sIndex], null, true).putValue(EventKey.INTEGER_STATE, lastValues[sIndex]);

                dispatchEvent(event);
            }
        } catch (Settings.SettingNotFoundException ignored) {
        }

        // Reached after a missing setting as well, since the exception is caught above.
        this.initial = false;
    }

    @Override
    public void onSessionStart(AppContext context) {
        //nothing
    }

    @Override
    public synchronized void onSessionEnd(AppContext context) {
        resolver = context.getContentResolver();

        (new Thread() {
            @Override
            public void run() {
                SettingsMonitor.runInitialRead(SettingsMonitor.this);
            }
        }).start();
    }

    public static void runInitialRead(SettingsMonitor settingsMonitor) {
        settingsMonitor.readInitialSettings();
    }
}
