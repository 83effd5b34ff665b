/*
 * Holds the Karma server URL, the last keep-alive time and the reports-enabled flag in a private
 * SharedPreferences file opened through the application context. Before init, the URL getter falls
 * back to AppSettings.instance.serverUrl, the time to 0 and the reports flag to false, and every
 * setter does nothing.
 */
package com.lantavia.karma.managers

import android.content.Context
import android.content.SharedPreferences
import com.bd.android.shared.extensions.isNotNullOrEmpty
import settings3.AppSettings

object SettingsManager {

    private const val PREFS_FILE_NAME = "karma.sdk.settings"
    private var prefs: SharedPreferences? = null

    private const val PREF_LAST_KEEP_ALIVE_TIME = "PREF_LAST_KEEP_ALIVE_TIME"
    private const val PREF_KARMA_URL = "PREF_KARMA_URL"
    private const val PREF_KARMA_REPORTS_STATUS = "PREF_KARMA_REPORTS_STATUS"

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
    }

    fun getKarmaUrl(): String {
        // A URL saved through setKarmaUrl takes precedence. AppSettings' serverUrl is used only
        // when none has been stored or prefs is unset.
        prefs.let {
            return it?.getString(
                PREF_KARMA_URL,
                null
            ) ?: AppSettings.instance.serverUrl
        }
    }

    fun setKarmaUrl(url: String?) {
        // Null, empty and blank URLs are ignored, so a stored URL cannot be cleared through this
        // method.
        if (url.isNotNullOrEmpty() && !url.isNullOrBlank()) {
            prefs.let {
                it?.edit()?.putString(PREF_KARMA_URL, url)?.apply()
            }
        }
    }

    fun getLastKeepAliveTime(): Long {
        prefs.let {
            return it?.getLong(
                PREF_LAST_KEEP_ALIVE_TIME,
                0
            ) ?: 0
        }
    }

    fun setLastKeepAliveTime(timeMillis: Long) {
        prefs.let {
            it?.edit()?.putLong(PREF_LAST_KEEP_ALIVE_TIME, timeMillis)?.apply()
        }
    }

    fun setKarmaReportsStatus(enabled: Boolean) {
        prefs.let {
            it?.edit()?.putBoolean(PREF_KARMA_REPORTS_STATUS, enabled)?.apply()
        }
    }

    fun getKarmaReportsStatus(): Boolean {
        // Once init has run, reports default to enabled until they are turned off. Before init,
        // this returns false.
        if (prefs != null) {
            return prefs!!.getBoolean(PREF_KARMA_REPORTS_STATUS, true)
        }

        return false
    }
}
