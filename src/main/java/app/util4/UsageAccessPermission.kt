/*
 * Reports whether the app holds the usage-stats app-op. It looks up its own uid through the
 * package manager, then asks AppOpsManager for that op's mode, picking the API-level-specific call
 * at each step. Any exception is logged and reported as no access.
 */
package app.util4

import android.app.AppOpsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build

object UsageAccessPermission {

    @JvmStatic
    fun hasUsageAccess(context: Context): Boolean {
        return try {
            val applicationInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getApplicationInfo(
                    context.packageName, PackageManager.ApplicationInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getApplicationInfo(context.packageName, 0x00000080)
            }
            // A missing AppOpsManager leaves mode null. Null never equals MODE_ALLOWED, so the
            // result is then false.
            val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager?
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 the unsafe variant is used; both calls return a mode instead of
                // throwing when the op is denied.
                appOpsManager?.unsafeCheckOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid,
                    applicationInfo.packageName
                )
            } else {
                appOpsManager?.checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid,
                    applicationInfo.packageName
                )
            }
            (mode == AppOpsManager.MODE_ALLOWED)
        } catch (e: Exception) {
            AppLog.instance.logError("Permission utils", "checkIsUsageAccessPermissionGranted", e)
            false
        }
    }

}
