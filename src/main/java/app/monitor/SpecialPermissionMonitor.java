/*
 * Base for features that apply a permission through the subclass's setPermission. onSessionEnd
 * saves the context, content resolver and a shared preferences file, then applies true on the
 * first session end and false on every later one. disableRecreate applies false, but only after at
 * least one session end. Every apply is skipped while isActive is false, and exceptions from
 * setPermission are reported rather than thrown. savePreference writes under the subclass's
 * prefKey in a preferences file whose name is fixed.
 */
package app.monitor;

import android.content.ContentResolver;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.Set;

import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.events2.EventType;

public abstract class SpecialPermissionMonitor extends BaseFeature {
    private SharedPreferences preferences;
    private ContentResolver contentResolver;
    private AppContext context;
    /**
     * Volatile because disableRecreate reads it and onSessionEnd clears it.
     */
    private volatile boolean firstRun = true;

    protected final String prefKey;

    abstract protected void setPermission(boolean allowed);

    public SpecialPermissionMonitor(Set<EventType> eventTypes, String prefKey) {
        super(eventTypes);
        this.prefKey = prefKey;
    }

    @Override
    public synchronized void disableRecreate() {
        if (firstRun) {
            return;
        }

        applyPermission(false);
    }

    public ContentResolver getContentResolver2() {
        return contentResolver;
    }

    @NonNull
    public AppContext getContext() {
        // Falls back to the global instance before the first session end.
        return context != null
                ? context
                : AppContext.requireInstance();
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    private void initPreferences() {
        if (preferences == null) {
            // Created only once. Later sessions reuse it even when the context they pass is
            // different.
            preferences = context.getPreferences("LAMBADA_SPECIAL_PERMS_SHARED_PREFERENCES");
        }
    }

    /**
     * Ignores null and writes only a String or a Set. Any other type results in an apply with no
     * changes. The Set cast does not check element types. Requires onSessionEnd to have created
     * the preferences.
     */
    public void savePreference(Object value) {
        if (value == null) return;

        final SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof String) {
            editor.putString(prefKey, value.toString());
        }
        else if (value instanceof Set) {
            editor.putStringSet(prefKey, (Set<String>) value);
        }
        editor.apply();
    }

    private void applyPermission(boolean allowed) {
        if (isActive()) {
            try {
                setPermission(allowed);
            } catch (Exception e) {
                ExceptionReporter.getInstance().handleException(e);
            }
        }
    }

    @Override
    public void onSessionStart(AppContext context) {
        // Clears only the resolver. The context and preferences are kept.
        contentResolver = null;
    }

    @Override
    public void onSessionEnd(AppContext context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
        initPreferences();

        // Example: the first session end calls setPermission(true) and then clears firstRun, so
        // the second session end calls setPermission(false).
        applyPermission(firstRun);
        firstRun = false;
    }
}
