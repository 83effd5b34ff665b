/*
 * Queries the package manager about other apps (whether one is installed, whether an intent
 * resolves, and its icon and label) and starts the system uninstall screen. On TIRAMISU and later
 * the flag-object overloads are used, and the int-flag overloads otherwise. Each helper catches
 * exceptions and returns a fallback (false, null or the package name) instead of throwing.
 * uninstallApp uses isAppInstalled and isIntentOpenable as guards before starting the delete
 * activity.
 */
package com.lantavia.evrovio.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build

/**
 * getPackageInfo throws when the package is absent, so reaching true means it exists; the returned
 * info itself is discarded.
 */
internal fun isAppInstalled(context: Context, packageName: String): Boolean =
    with(context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0L),
                )
            } else {
                packageManager.getPackageInfo(packageName, 0)
            }
            true
        } catch (e: Exception) {
            false
        }
    }

internal fun isIntentOpenable(
    intent: Intent?,
    context: Context?,
) = try {
    // A null intent or context short-circuits to false before any query runs.
    intent != null &&
        context != null &&
        (
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.queryIntentActivities(
                    intent,
                    PackageManager.ResolveInfoFlags.of(0L),
                )
            } else {
                context.packageManager.queryIntentActivities(intent, 0)
            }
        ).isNotEmpty()
} catch (e: Exception) {
    false
}

internal fun resolveAppIconByPackage(
    context: Context,
    sPackage: String,
): Drawable? =
    try {
        context.packageManager.getApplicationIcon(sPackage)
    } catch (e: Exception) {
        null
    }

internal fun resolveAppNameByPackage(
    context: Context,
    sPackage: String,
): String =
    try {
        // getApplicationLabel returns a CharSequence, so the cast throws for any non-String label
        // and ends in the catch, just as a missing package does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getApplicationLabel(
                context.packageManager.getApplicationInfo(
                    sPackage,
                    PackageManager.ApplicationInfoFlags.of(0L),
                ),
            )
        } else {
            context.packageManager.getApplicationLabel(
                context.packageManager.getApplicationInfo(
                    sPackage,
                    PackageManager.GET_META_DATA,
                ),
            )
        } as String
    } catch (e: Exception) {
        // The fallback label is the raw package name, for example "com.example.app".
        sPackage
    }

internal fun uninstallApp(
    context: Context,
    packageName: String,
): Boolean {
    try {
        if (!isAppInstalled(context, packageName)) {
            DebugLogger.w(PLUGIN_TAG, "Application with package name [$packageName] is not installed on this device")
            return false
        }

        val intent =
            Intent(Intent.ACTION_DELETE).apply {
                data = Uri.parse("package:$packageName")
                // This flag is needed when context is not an Activity, because starting an
                // activity from such a context without a new task throws.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

        if (isIntentOpenable(intent, context)) {
            context.startActivity(intent)
            // true only means the uninstall screen was started, not that the user confirmed
            // removal.
            return true
        }
    } catch (e: Exception) {
        DebugLogger.e(PLUGIN_TAG, "Error uninstalling application with package name [$packageName]", e)
    }
    return false
}
