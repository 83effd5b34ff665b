package logging

import app.diagnostics.SdkLogger
import com.bd.android.shared.logging.FileLogging

/**
 * App-lock log line: logcat through SdkLogger (tag "AppLock"), and, when toFile is true, the
 * diagnostic log file while a logging session runs.
 */
object AppLockLog {
    private const val TAG = "AppLock"

    @JvmOverloads
    fun log(message: String, toFile: Boolean = true) {
        SdkLogger.debug(TAG, message)
        if (toFile && FileLogging.isEnabled) {
            FileLogging.logToFile("[$TAG]: $message")
        }
    }
}
