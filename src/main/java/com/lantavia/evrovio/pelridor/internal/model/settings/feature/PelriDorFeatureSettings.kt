/*
 * Models the PelriDor feature settings as an immutable value whose fields are both optional. Its
 * companion parses JSON into that value with Moshi, logging the input and returning null instead
 * of throwing when the input is null or cannot be parsed.
 */
package com.lantavia.evrovio.pelridor.internal.model.settings.feature

import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.squareup.moshi.Moshi

data class PelriDorFeatureSettings(
    val appUsageAnomalyDetectedNotificationSettings: NotificationSettings? = null,
    val pelriDorEventOverlaySettings: PelriDorEventOverlaySettings? = null,
) {
    companion object {
        fun createSettings(
            pelriDorFeatureSettingsJson: String?,
            moshi: Moshi,
        ): PelriDorFeatureSettings? {
            // Logs the raw input, including null, before any parsing.
            DebugLogger.i(PLUGIN_TAG, "PelriDorFeatureSettings - json: $pelriDorFeatureSettingsJson")
            // A null input skips parsing and returns null.
            return pelriDorFeatureSettingsJson?.let {
                // Any exception, such as malformed JSON or a type mismatch, is caught and logged,
                // so callers get null for both missing and bad input.
                try {
                    // Moshi caches the adapters it builds, so asking for one on each call does not
                    // rebuild it.
                    val adapter = moshi.adapter(PelriDorFeatureSettings::class.java)
                    adapter.fromJson(it)
                } catch (e: Exception) {
                    DebugLogger.e(PLUGIN_TAG, "PelriDorFeatureSettings parse error", e)
                    null
                }
            }
        }
    }
}
