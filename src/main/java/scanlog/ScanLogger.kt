package scanlog

import android.util.Log
import com.bd.android.shared.logging.FileLogging

/**
 * Error log of the scanner workers: logcat, plus the diagnostic log file while a logging session
 * runs. Never throws to the caller.
 */
object ScanLogger {
    @JvmStatic
    fun logError(tag: String, message: String) {
        try {
            Log.e(tag, message)
        } catch (_: RuntimeException) {
        }
        try {
            if (FileLogging.isEnabled) {
                FileLogging.logToFile("[$tag]: $message")
            }
        } catch (_: Exception) {
        }
    }
}
