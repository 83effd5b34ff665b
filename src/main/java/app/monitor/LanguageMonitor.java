/*
 * Tracks the device language, storing the last one under device_language in its own
 * SharedPreferences file. onSessionEnd loads the stored value, dispatches an initial event and
 * registers a listener. Later changes reach updateLanguage through applyLanguage, which dispatches
 * only when the language differs; onSessionStart removes the listener.
 */
package app.monitor;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;
import app.logging.LmbLogger;

import java.util.Arrays;
import java.util.HashSet;

public class LanguageMonitor extends BaseFeature {
    public static LanguageMonitor instance;
    public final ExceptionReporter exceptionReporter = ExceptionReporter.getInstance();
    public final LmbLogger tagRegistry = LmbLogger.getInstance();
    public final String tag = tagRegistry.getTag(this);
    public SharedPreferences prefs;
    /**
     * Last saved language; null until one is loaded or saved.
     */
    public String currentLanguage;
    public LanguageListener languageListener;

    public LanguageMonitor() {
        super(new HashSet<>(Arrays.asList(EventType.LMB_GLOBAL_LANGUAGE_CHANGED)));
    }

    @NonNull
    synchronized public static LanguageMonitor getInstance() {
        if (instance == null) {
            instance = new LanguageMonitor();
        }
        return instance;
    }

    public static void applyLanguage(LanguageMonitor outer, String language) {
        outer.updateLanguage(language);
    }

    @Override
    public void disableRecreate() {
        super.disableRecreate();
    }

    public final void updateLanguage(String newLanguage) {
        // Unchanged languages send nothing and are not saved.
        if (newLanguage.equals(currentLanguage)) {
            return;
        }

        AppSnapshot event = new AppSnapshot(EventType.LMB_GLOBAL_LANGUAGE_CHANGED, null, true)
                .putValue(EventKey.STRING_OLD_VALUE, currentLanguage)
                .putValue(EventKey.STRING_NEW_VALUE, newLanguage);

        dispatchEvent(event);

        saveLanguage(newLanguage);
    }

    public final void onLanguageEvent(AppContext context) {
        String language = context.getLanguage();

        // Unlike updateLanguage, this dispatches even when the language is unchanged, so each
        // session starts with one event; only a changed value is saved.
        AppSnapshot event = new AppSnapshot(EventType.LMB_GLOBAL_LANGUAGE_CHANGED, null, true)
                .putValue(EventKey.STRING_OLD_VALUE, currentLanguage)
                .putValue(EventKey.STRING_NEW_VALUE, language);
        dispatchEvent(event);

        if (currentLanguage != null && currentLanguage.equals(language)) {
            return;
        }

        saveLanguage(language);
    }

    public final String loadLanguage() {
        if (prefs != null) {
            // Returns null when prefs has not been set yet or nothing was saved.
            return prefs.getString("device_language", null);
        }

        return null;
    }

    public final void saveLanguage(String language) {
        // Updates the in-memory value before persisting; prefs must already be set by
        // onSessionEnd, and apply writes asynchronously.
        currentLanguage = language;
        prefs.edit().putString("device_language", currentLanguage).apply();
    }

    @Override
    public void onSessionStart(AppContext context) {
        try {
            // A failure while removing the listener is reported, and the reference is cleared
            // either way.
            context.getLanguageManager().removeListener(languageListener);
        } catch (Exception e) {
            exceptionReporter.handleException(e);
        }

        languageListener = null;
    }

    @Override
    public void onSessionEnd(AppContext context) {
        prefs = context.getPreferences("LAMBADA_DEVICE_LANGUAGE_SHARED_PREFERENCES");

        currentLanguage = loadLanguage();

        languageListener = new LanguageListener();

        //fire initial event
        try {
            // The initial event goes out before the listener is added; if it throws, the listener
            // is not registered.
            onLanguageEvent(context);
            context.getLanguageManager().addListener(languageListener);
        } catch (Exception ex) {
            exceptionReporter.handleException(ex);
        }
    }


    public class LanguageListener implements appcontext.LanguageListener {
        @Override
        public void onLanguageChanged(String newLanguage) {
            applyLanguage(LanguageMonitor.this, newLanguage);
        }
    }
}
