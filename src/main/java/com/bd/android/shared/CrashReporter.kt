package com.bd.android.shared

import android.util.Log
import com.bd.android.shared.crash.ICrashReporter

/**
 * The process-wide reporter. Everything goes to Logcat; when the host configured an
 * ICrashReporter (EvroVioConfig.crashReporter) it is forwarded there too.
 */
class CrashReporter private constructor() : ICrashReporter {

    override fun log(message: String) {
        Log.i(TAG, message)
        SharedUtils.getCrashReporter()?.log(message)
    }

    override fun report(throwable: Throwable) {
        Log.e(TAG, "Non-fatal: $throwable", throwable)
        SharedUtils.getCrashReporter()?.report(throwable)
    }

    /** Same as report(throwable). */
    fun recordException(throwable: Throwable) = report(throwable)

    companion object {
        private const val TAG = "CrashReporter"
        private val INSTANCE = CrashReporter()

        @JvmStatic
        fun getInstance(): CrashReporter = INSTANCE
    }
}
