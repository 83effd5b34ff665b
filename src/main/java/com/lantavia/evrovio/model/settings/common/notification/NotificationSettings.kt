/*
 * Parses nullable JSON into a notification's content and channel settings. The icon is kept as a
 * resource name and def type string, not as a resource ID. This type is also nested in the feature
 * and engagement settings.
 */
package com.lantavia.evrovio.model.settings.common.notification

import com.squareup.moshi.Moshi

import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

data class NotificationSettings(
    val id: Int,
    val title: String,
    val message: String,
    val iconResName: String,
    val iconResDefType: String,
    val channelSettings: NotificationChannelSettings
) {
    companion object {
        fun createSettings(notificationSettingsJson: String?, moshi: Moshi): NotificationSettings? {
            DebugLogger.i(PLUGIN_TAG, "NotificationSettings - json: $notificationSettingsJson")
            // A null string skips parsing. A parse exception is logged and returns null, so
            // callers cannot tell absent settings from malformed ones.
            notificationSettingsJson?.also {
                return try {
                    return moshi.adapter(NotificationSettings::class.java).fromJson(it)
                } catch (e: Exception) {
                    DebugLogger.e(PLUGIN_TAG, "NotificationSettings parse error", e)
                    null
                }
            }

            return null
        }
    }

}
