/*
 * Holds optional settings for the threat URL alert overlay and for several kinds of notifications,
 * and builds them from a JSON string. The companion factory hands the string to a Moshi adapter
 * for this class. It turns a missing string or any parse failure into null, so callers must handle
 * an absent result.
 */
package com.lantavia.evrovio.zenlavex.internal.model.settings.feature

import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.squareup.moshi.Moshi

/**
 * Scam Alert Feature settings
 *
 * @param threatUrlAlertOverlaySettings [ZenlaVexUrlAlertOverlaySettings] threat URL alert overlay settings
 * @param smsAlertNotificationSettings [NotificationSettings] notification settings
 * @param featureActivation2DaysNotificationSettings [NotificationSettings] notification settings
 */
data class ZenlaVexFeatureSettings(
    val threatUrlAlertOverlaySettings: ZenlaVexUrlAlertOverlaySettings? = null,
    val smsAlertNotificationSettings: NotificationSettings? = null,
    val notificationAlertNotificationSettings: NotificationSettings? = null,
    val featureActivation2DaysNotificationSettings: NotificationSettings? = null
) {
    companion object {
        /**
         * Logs the raw input before parsing, so a later failure can be matched to its JSON.
         */
        fun createSettings(
            zenlaVexOverlaySettingsJson: String?,
            moshi: Moshi
        ): ZenlaVexFeatureSettings? {
            DebugLogger.i(PLUGIN_TAG, "ZenlaVexFeatureSettings - json: $zenlaVexOverlaySettingsJson")
            return if (zenlaVexOverlaySettingsJson != null) {
                try {
                    moshi.adapter(ZenlaVexFeatureSettings::class.java)
                        .fromJson(zenlaVexOverlaySettingsJson)
                } catch (e: Exception) {
                    // Any exception from the adapter, such as one from malformed JSON, is logged
                    // and turned into null here.
                    DebugLogger.e(PLUGIN_TAG, "ZenlaVexFeatureSettings parse error", e)
                    null
                }
            } else {
                null
            }
        }
    }
}
