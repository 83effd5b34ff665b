package com.lantavia.evrovio.applock.internal.model.settings.feature

import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.squareup.moshi.Moshi

data class AppLockFeatureSettings(
    val unlockAttemptNotificationSettings: NotificationSettings? = null,
) {
    companion object {
        /**
         * Returns null when the JSON is null or cannot be parsed; parse errors are logged and
         * never thrown.
         */
        fun createSettings(
            appLockFeatureSettingsJson: String?,
            moshi: Moshi,
        ): AppLockFeatureSettings? {
            DebugLogger.i(PLUGIN_TAG, "AppLockFeatureSettings - json: $appLockFeatureSettingsJson")
            return appLockFeatureSettingsJson?.let {
                try {
                    moshi.adapter(AppLockFeatureSettings::class.java).fromJson(it)
                } catch (e: Exception) {
                    DebugLogger.e(PLUGIN_TAG, "AppLockFeatureSettings parse error", e)
                    null
                }
            }
        }
    }
}
