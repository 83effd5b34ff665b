/*
 * Parses an optional JSON string into AntiTheftFeatureSettings with a Moshi instance supplied by
 * the caller, logging the raw input first. A null input or any parse exception yields null, so
 * callers get either the settings or nothing.
 */
package com.lantavia.evrovio.antitheft.internal.model.settings.feature

import com.squareup.moshi.Moshi
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

data class AntiTheftFeatureSettings(
    val alertAlarmOverlaySettings: AntiTheftAlertAlarmOverlaySettings? = null,
    val featureActivation5DaysNotificationSettings: NotificationSettings? = null
) {
    companion object {
        fun createSettings(
            antiTheftFeatureSettingsJson: String?,
            moshi: Moshi
        ): AntiTheftFeatureSettings? {
            DebugLogger.i(PLUGIN_TAG, "AntiTheftFeatureSettings - json: $antiTheftFeatureSettingsJson")
            return try {
                antiTheftFeatureSettingsJson?.let {
                    moshi.adapter(AntiTheftFeatureSettings::class.java).fromJson(it)
                }
            } catch (e: Exception) {
                // Catching Exception covers malformed JSON and type mismatches reported by Moshi,
                // so they turn into a logged null result instead of propagating to the caller.
                DebugLogger.e(PLUGIN_TAG, "AntiTheftFeatureSettings parse error", e)
                null
            }
        }
    }
}
