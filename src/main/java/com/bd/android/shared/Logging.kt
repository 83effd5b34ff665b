package com.bd.android.shared

import com.bd.android.shared.crash.ICrashReporter

/** Plain logging helpers: to Logcat, or as a breadcrumb to a crash reporter. */
object Logging {
    @JvmStatic
    fun log(tag: String?, message: String?) = BDUtils.logDebugDebug(tag, message)

    /** Sends message as a breadcrumb to target; a null target drops it (Logcat still gets it). */
    @JvmStatic
    fun logTo(target: ICrashReporter?, message: String?) = BDUtils.logToFirebase(target, message)
}
