package com.lantavia.evrovio.util

import android.util.Log
import com.bd.android.shared.logging.FileLogging

/**
 * The plug-in's logger. Every call goes to logcat. While a diagnostic logging session is running
 * (FileLogging, started from Dart with `startLogging`), the line is also written to the session's
 * log file as an external ("[Ext:tag]") entry, so plug-in logs travel with the SDK logs.
 *
 * Logging never throws to the caller.
 */
class DebugLogger {
    companion object {
        @JvmStatic
        @JvmOverloads
        fun d(tag: String, msg: String?, t: Throwable? = null) = write(Log.DEBUG, tag, msg, t)

        @JvmStatic
        @JvmOverloads
        fun i(tag: String, msg: String?, t: Throwable? = null) = write(Log.INFO, tag, msg, t)

        @JvmStatic
        @JvmOverloads
        fun w(tag: String, msg: String?, t: Throwable? = null) = write(Log.WARN, tag, msg, t)

        @JvmStatic
        @JvmOverloads
        fun e(tag: String, msg: String?, t: Throwable? = null) = write(Log.ERROR, tag, msg, t)

        private fun write(priority: Int, tag: String, msg: String?, t: Throwable?) {
            val text = msg ?: "null"
            try {
                when (priority) {
                    Log.DEBUG -> if (t == null) Log.d(tag, text) else Log.d(tag, text, t)
                    Log.INFO -> if (t == null) Log.i(tag, text) else Log.i(tag, text, t)
                    Log.WARN -> if (t == null) Log.w(tag, text) else Log.w(tag, text, t)
                    else -> if (t == null) Log.e(tag, text) else Log.e(tag, text, t)
                }
            } catch (_: RuntimeException) {
                // Log is not mocked in plain JVM unit tests; logging is best effort.
            }
            try {
                if (FileLogging.isEnabled) {
                    val level = when (priority) {
                        Log.DEBUG -> "D"
                        Log.INFO -> "I"
                        Log.WARN -> "W"
                        else -> "E"
                    }
                    val line = if (t == null) "$level: $text" else "$level: $text\n${Log.getStackTraceString(t)}"
                    FileLogging.logToFileExt(tag, line)
                }
            } catch (_: Exception) {
                // The file log is optional; a failure there must not reach the caller.
            }
        }
    }
}
