/*
 * Keeps the last value seen for each feature setting in a private SharedPreferences file, so
 * repeated values can be detected. init must be called first. Until then, reads return "" and
 * writes do nothing.
 */
package com.lantavia.karma.managers

import android.content.Context
import android.content.SharedPreferences

object EventsCachingManager {

    private const val PREFS_FILE_NAME = "karma.sdk.events.state.caching"
    private var mPrefs: SharedPreferences? = null

    private const val PREF_PREFIX_SETTINGS = "SETTINGS:"

    fun init(ctx: Context) {
        mPrefs = ctx.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
    }

    fun getSettingState(feature: String, settingName: String): String {
        mPrefs.let {
            // The key is the prefix, a colon, the feature, a colon and the setting name. The
            // prefix already ends in a colon, so feature "f" and setting "s" give "SETTINGS::f:s".
            return it?.getString(PREF_PREFIX_SETTINGS + ":" + feature + ":" + settingName, "") ?: ""
        }
    }

    fun saveSettingState(feature: String, settingName: String, value: String) {
        mPrefs.let {
            it?.edit()?.putString(PREF_PREFIX_SETTINGS + ":" + feature + ":" + settingName, value)?.apply()
        }
    }

}
