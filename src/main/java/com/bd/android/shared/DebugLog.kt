package com.bd.android.shared

/** Debug-level Logcat output, written only while BDUtils debug or verbose logging is on. */
object DebugLog {
    @JvmStatic
    fun v(tag: String?, message: String?) = BDUtils.logDebugVerbose(tag, message)

    @JvmStatic
    fun log(tag: String?, message: String?) = BDUtils.logDebugDebug(tag, message)
}
