package crashreport

import com.bd.android.shared.permission.PermissionUtils
import com.lantavia.evrovio.sdk.core.EvroVioProvider

internal object CrashLogger {

    /**
     * This does nothing unless a crash reporter is configured. Log order is the three
     * location-permission states, then extraContextLog if given, then the exception.
     */
    fun reportCrash(exception: Exception, extraContextLog: String? = null) {
        EvroVioProvider.config?.crashReporter?.let { crashReporter ->
            val context = EvroVioProvider.context
            crashReporter.log("Foreground location permission: ${PermissionUtils.hasForegroundLocationPermission(context)}")
            crashReporter.log("Location capability permission: ${PermissionUtils.hasLocationServices(context)}")
            crashReporter.log("Background location permission: ${PermissionUtils.hasBackgroundLocationPermission(context)}")

            if (extraContextLog != null) {
                crashReporter.log(extraContextLog)
            }

            crashReporter.report(exception)
        }
    }
}
