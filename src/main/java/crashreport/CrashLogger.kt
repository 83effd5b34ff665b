package crashreport

import android.util.Log
import com.bd.android.shared.crash.ICrashReporter
import com.bd.android.shared.permission.PermissionUtils
import com.lantavia.evrovio.sdk.core.EvroVioProvider

/**
 * Crash-context logger: writes context lines to a crash reporter, then reports the exception.
 * The only home of this helper (file monitors and the scan event dispatcher call it from Java
 * with their own reporter; anti-theft uses the reporter configured on the SDK).
 */
object CrashLogger {
    private const val TAG = "CrashLogger"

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

    /**
     * Logs the throwable to logcat; with a reporter, also logs message (when not empty) to it and
     * reports the throwable. A null reporter only logs locally.
     */
    @JvmStatic
    fun report(reporter: ICrashReporter?, throwable: Throwable, message: String?) {
        try {
            Log.e(TAG, message.orEmpty(), throwable)
        } catch (_: RuntimeException) {
        }
        if (reporter == null) return
        if (!message.isNullOrEmpty()) {
            reporter.log(message)
        }
        reporter.report(throwable)
    }

    /** Same as report. */
    @JvmStatic
    fun logException(reporter: ICrashReporter?, throwable: Throwable, message: String?) =
        report(reporter, throwable, message)
}
