/*
 * Parses an optional JSON string into feature settings, which hold only the notification for a new
 * device. A null string returns null. Any parse exception is logged and returns null instead of
 * being thrown.
 */
package com.lantavia.evrovio.model.settings.common.feature

import com.squareup.moshi.Moshi

import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

class CommonFeatureSettings(
    val newDeviceNotificationSettings: NotificationSettings? = null,
) {
    companion object {
        fun createSettings(
            commonFeatureSettingsJson: String?,
            moshi: Moshi
        ): CommonFeatureSettings? {
            DebugLogger.i(PLUGIN_TAG, "CommonFeatureSettings - json: $commonFeatureSettingsJson")
            // Only a non-null string reaches the adapter; a null input falls through to the final
            // return.
            commonFeatureSettingsJson?.also {
                return try {
                    return moshi.adapter(CommonFeatureSettings::class.java).fromJson(it)

                } catch (e: Exception) {
                    DebugLogger.e(PLUGIN_TAG, "CommonFeatureSettings parse error", e)
                    null
                }
            }

            return null
        }
    }
}
