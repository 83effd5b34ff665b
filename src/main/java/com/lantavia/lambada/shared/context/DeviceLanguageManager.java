package com.lantavia.lambada.shared.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.context.AppContext;
import appcontext.LanguageListener;
import app.errors.ExceptionReporter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Tracks the default locale's language code and display name, and notifies listeners when the
 * display name changes. It registers itself in the constructor.
 */
public class DeviceLanguageManager extends BroadcastReceiver {

    /**
     * Each value has its own lock. Listener callbacks run while holding only listenersLock, so
     * readers of either language never wait on them.
     */
    public final Object listenersLock = new Object();
    public final Object languageLock = new Object();
    public final Object displayLanguageLock = new Object();
    /**
     * These are read once at construction; after that only ACTION_LOCALE_CHANGED updates them.
     */
    public String displayLanguage = Locale.getDefault().getDisplayLanguage();
    public String language = Locale.getDefault().getLanguage();
    public final ArrayList<LanguageListener> listeners = new ArrayList<>();

    public DeviceLanguageManager(AppContext context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);

        context.registerCompatReceiver(this, filter);
    }

    public String getDisplayLanguage2() {
        synchronized (displayLanguageLock) {
            return displayLanguage;
        }
    }

    public String getLanguage2() {
        synchronized (languageLock) {
            return language;
        }
    }

    public void addListener(LanguageListener listener) {
        synchronized (listenersLock) {
            listeners.add(listener);
        }
    }

    public void removeListener(LanguageListener listener) {
        synchronized (listenersLock) {
            listeners.remove(listener);
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_LOCALE_CHANGED.contentEquals(intent.getAction())) {

            //change language
            String newLanguage = Locale.getDefault().getLanguage();

            if (!language.equals(newLanguage)) {
                setLanguage(newLanguage);
            }

            //change display language
            String newDisplayLanguage = Locale.getDefault().getDisplayLanguage();

            // Listeners fire only when the display name differs, e.g. "English" to "French". A
            // change of language code alone notifies no one.
            if (!displayLanguage.equals(newDisplayLanguage)) {
                setDisplayLanguage(newDisplayLanguage);
            }
        }
    }

    public final void setLanguage(String value) {
        synchronized (languageLock) {
            language = value;
        }
    }

    /**
     * Callbacks run while listenersLock is held. A callback must not add or remove listeners,
     * because changing the list during the loop throws ConcurrentModificationException.
     */
    public final void setDisplayLanguage(String value) {
        synchronized (displayLanguageLock) {
            displayLanguage = value;
        }

        synchronized (listenersLock) {
            for (LanguageListener listener : listeners) {
                // A null entry is reported and skipped, so the remaining listeners still run.
                if (listener != null) {
                    listener.onLanguageChanged(value);
                } else {
                    ExceptionReporter.getInstance().handleException(new IllegalStateException("Null language change listener"));
                }
            }
        }
    }

}
