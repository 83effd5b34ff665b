package com.lantavia.evrovio.util

import android.content.Context
import android.os.Build

/**
 * Reads and returns the application's versionName
 *
 * @return application versionName, or an empty string when it is unavailable or on exception
 */
fun getAppVersion(context: Context): String {
    return try {
        // A null versionName maps to "", as does any exception.
        context.packageManager.getPackageInfo(context.packageName, 0)?.versionName ?: ""
    } catch (e: Exception) {
        DebugLogger.e(PLUGIN_TAG, "Failed to read app versionName: $e")
        ""
    }
}

/**
 * Reads and returns system details: device OS version
 *
 * @return device OS version
 */
fun getDeviceOsVersion(): String {
    // The user-visible release string, not the SDK_INT level.
    return Build.VERSION.RELEASE
}
