package app.util4

import com.lantavia.evrovio.util.DebugLogger

/**
 * App-side logger for the Flutter helper handlers. It writes through DebugLogger, so lines go to
 * logcat and, during a diagnostic logging session, to the log file.
 *
 * Callers reach it in three forms: `AppLog.d(...)`, `AppLog.log.error(...)` and
 * `AppLog.instance.logError(...)`; `log` and `instance` are this same object.
 */
object AppLog {
    @JvmStatic
    val log: AppLog
        get() = this

    @JvmStatic
    val instance: AppLog
        get() = this

    @JvmStatic
    fun d(tag: String, message: String?) = DebugLogger.d(tag, message)

    @JvmStatic
    fun debug(tag: String, message: String?) = DebugLogger.d(tag, message)

    @JvmStatic
    fun info(tag: String, message: String?) = DebugLogger.i(tag, message)

    @JvmStatic
    @JvmOverloads
    fun error(tag: String, message: String?, throwable: Throwable? = null) =
        DebugLogger.e(tag, message, throwable)

    @JvmStatic
    @JvmOverloads
    fun logError(tag: String, message: String?, throwable: Throwable? = null) =
        DebugLogger.e(tag, message, throwable)
}
