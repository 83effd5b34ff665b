// Stand-in for com.google.firebase:firebase-crashlytics (not served by any registry here): only the members this project calls.
package com.google.firebase.crashlytics;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;

/**
 * Keeps the most recent log lines and non-fatal exceptions in memory and echoes them to
 * android.util.Log. Nothing is sent anywhere.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final int MAX_ENTRIES = 64;
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final ArrayDeque<String> logs = new ArrayDeque<>();
    private final ArrayDeque<Throwable> exceptions = new ArrayDeque<>();

    @NonNull
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(@NonNull String message) {
        synchronized (logs) {
            if (logs.size() == MAX_ENTRIES) {
                logs.removeFirst();
            }
            logs.addLast(message);
        }
        Log.i(TAG, message);
    }

    public void recordException(@NonNull Throwable throwable) {
        synchronized (exceptions) {
            if (exceptions.size() == MAX_ENTRIES) {
                exceptions.removeFirst();
            }
            exceptions.addLast(throwable);
        }
        Log.w(TAG, "non-fatal", throwable);
    }
}
