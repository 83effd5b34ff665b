package com.lantavia.scanner;

import android.content.Context;
import android.content.SharedPreferences;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.crash.ICrashReporter;

/**
 * Keeps in preferences whether a scan is running and with which engine version, so a scan that
 * never stopped (the process died in the engine) can be told apart; reports engine fallbacks.
 */
public final class ScannerHelper {
    private static final String PREFS = "SCAN_SDK_SETTINGS";
    private static final String KEY_SCAN_RUNNING = "SCAN_RUNNING";
    private static final String KEY_ENGINE_VERSION = "SCAN_ENGINE_VERSION";
    private static final String KEY_FALLBACK_COUNT = "SCAN_FALLBACK_COUNT";

    private ScannerHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void persistScanStarted(Context context, String engineVersion) {
        prefs(context).edit().putBoolean(KEY_SCAN_RUNNING, true).putString(KEY_ENGINE_VERSION, engineVersion).commit();
    }

    public static void persistScanStopped(Context context) {
        prefs(context).edit().putBoolean(KEY_SCAN_RUNNING, false).commit();
    }

    /** True while a started scan has not stopped. */
    public static boolean isScanRunning(Context context) {
        return prefs(context).getBoolean(KEY_SCAN_RUNNING, false);
    }

    /** Counts the fallback and reports it, with the engine version and last file, synchronously. */
    public static void reportFallbackSync(Context context, String engineVersion, Throwable throwable, String lastFileMd5, ICrashReporter reporter) {
        SharedPreferences p = prefs(context);
        p.edit().putInt(KEY_FALLBACK_COUNT, p.getInt(KEY_FALLBACK_COUNT, 0) + 1).putBoolean(KEY_SCAN_RUNNING, false).commit();
        BDUtils.logToFirebase(reporter, "scan engine fallback: engine=" + engineVersion + " lastFileMd5=" + lastFileMd5);
        if (throwable != null) BDUtils.reportToFirebase(reporter, throwable);
    }
}
