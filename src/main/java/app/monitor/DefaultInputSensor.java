/*
 * Watches the secure setting "default_input_method" and reports a change of keyboard package as
 * LMB_PERM_DEFAULT_KEYBOARD, carrying the previous package as the old value. onSessionEnd reads
 * the setting once with now=true, then registers a SettingObserver whose onChange reads it again
 * with now=false. onSessionStart unregisters that observer. updateDefaultInput compares the
 * package part of the setting with defaultInputId, dispatches the event and saves the new package.
 * setPermission does nothing, so changes are detected only by reading the setting.
 */
package app.monitor;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.HashSet;

import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;

public class DefaultInputSensor extends SpecialPermissionMonitor {
    /**
     * Created and registered in onSessionEnd; unregistered and set to null in onSessionStart.
     */
    public SettingObserver settingObserver;

    public static DefaultInputSensor instance;

    public DefaultInputSensor() {
        super(
                new HashSet<>(
                        Arrays.asList(
                                EventType.LMB_PERM_DEFAULT_KEYBOARD)),
                "LAMBADA_DEFAULT_INPUT_KEY");
    }

    @NonNull
    public static synchronized DefaultInputSensor getInstance() {
        // Created lazily; the method is synchronized, so concurrent first calls still share one
        // instance.
        if (instance == null) instance = new DefaultInputSensor();
        return instance;
    }

    /**
     * Package name last reported or loaded from preferences; it starts as "" before anything is
     * loaded.
     */
    public String defaultInputId = "";

    /**
     * Does nothing without a context. Rows are read only for the default_input_method URI; for any
     * other URI the cursor is still closed.
     */
    private void readDefaultInput(Uri uri, boolean now) {
        if (getContext() == null) return;
        ContentResolver cr = getContext().getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (uri.equals(Settings.Secure.getUriFor("default_input_method"))) {
                        updateDefaultInput(cursor, now);
                    }
                }
            }
        } finally {
            // Runs in finally, so the cursor is closed even when updateDefaultInput throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void setPermission(
            boolean now
    ) {
        // Changes are reported by the settings observer.
    }

    /**
     * With now=true the stored package is loaded first, so the first comparison is made against
     * the saved value rather than the in-memory one. Column 2 is read as the setting value, and
     * the part before "/" is its package: "pkg/.Ime" gives "pkg", and a value without "/" is kept
     * whole.
     */
    public void updateDefaultInput(Cursor cursor, boolean now) {
        if (now) defaultInputId = getPreferences().getString("LAMBADA_DEFAULT_INPUT_KEY", "");
        // Rewinds to the first row before the loop. Every row whose package differs from the
        // previous one dispatches an event and becomes the new stored value.
        cursor.moveToFirst();
        do {
            String id = cursor.getString(2);
            String packageName = id.split("/")[0];
            if (!defaultInputId.equals(packageName)) {
                dispatchEvent(new AppSnapshot(EventType.LMB_PERM_DEFAULT_KEYBOARD, packageName, now)
                        .putValue(EventKey.STRING_OLD_VALUE, defaultInputId));
                defaultInputId = packageName;
                savePreference(packageName);
            }
        } while (cursor.moveToNext());
    }

    public class SettingObserver extends ContentObserver {
        public String settingName;

        public SettingObserver(Handler handler) {
            super(handler);
        }

        public SettingObserver(Handler handler, String settingName) {
            this(handler);
            this.settingName = settingName;
        }

        public void register(ContentResolver cr) {
            // notifyForDescendants is false, so only this exact setting URI triggers onChange.
            cr.registerContentObserver(Settings.Secure.getUriFor(settingName), false, this);
        }

        public void unregister(ContentResolver cr) {
            cr.unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // now=false keeps the in-memory defaultInputId rather than reloading it from
            // preferences.
            readDefaultInput(uri, false);
        }
    }

    @Override
    public synchronized void disableRecreate() {
        recreateOnCreate = false;
    }

    @Override
    public void onSessionStart(
            AppContext appContext) {
        try {
            // On the first call no observer exists yet; the resulting exception is reported and
            // teardown continues.
            settingObserver.unregister(getContentResolver2());
        } catch (Exception e) {
            ExceptionReporter.getInstance().handleException(e);
        }
        settingObserver = null;
        super.onSessionStart(appContext);
    }

    @Override
    public void onSessionEnd(
            AppContext appContext) {
        super.onSessionEnd(appContext);
        // Reads once before the observer exists, so a change made while nothing was watching is
        // reported against the saved value.
        readDefaultInput(
                Settings.Secure
                        .getUriFor("default_input_method"), true);
        // Passes a null handler to the ContentObserver constructor.
        settingObserver = new SettingObserver(null, "default_input_method");
        settingObserver.register(getContentResolver2());
    }
}
