package com.bd.android.shared.crash

/**
 * A crash-reporting backend (breadcrumb log lines and non-fatal reports). The host sets one on
 * EvroVioConfig.crashReporter; SharedUtils.getCrashReporter() returns it.
 */
interface ICrashReporter {
    /** Adds a breadcrumb line that goes out with the next report. */
    fun log(message: String)

    /** Reports a non-fatal throwable. */
    fun report(throwable: Throwable)
}
