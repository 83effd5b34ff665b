/*
 * Forwards breadcrumb messages and non-fatal throwables to Firebase Crashlytics. Any exception
 * thrown while reaching Crashlytics is caught and logged locally, so callers never see it.
 */
package com.lantavia.evrovio.util

import com.google.firebase.crashlytics.FirebaseCrashlytics

object FirebaseLogger {
    fun log (message : String) {
        try {
            FirebaseCrashlytics.getInstance().log(message)
        } catch (e : Exception) {
            DebugLogger.e(PLUGIN_TAG, "log error: ", e)
        }
    }

    fun trackNonFatal(throwable: Throwable) {
        try {
            FirebaseCrashlytics.getInstance().recordException(throwable)
        } catch (e: java.lang.Exception) {
            DebugLogger.e(PLUGIN_TAG, "trackNonFatal error: ", e)
        }
    }
}
