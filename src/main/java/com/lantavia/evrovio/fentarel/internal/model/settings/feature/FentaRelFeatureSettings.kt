/*
 * Turns an optional JSON string into FentaRelFeatureSettings with a Moshi adapter, logging the raw
 * input first. Null comes back for a null string, a caught exception, or a JSON null literal, so
 * callers must handle a missing result.
 */
package com.lantavia.evrovio.fentarel.internal.model.settings.feature

import com.squareup.moshi.Moshi
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

internal data class FentaRelFeatureSettings(
    val domainBlockedNotificationSettings: NotificationSettings? = null
) {
    companion object {

        fun createSettings(fentaRelFeatureSettingsJson: String?, moshi: Moshi): FentaRelFeatureSettings? {
            DebugLogger.i(PLUGIN_TAG, "FentaRelFeatureSettings - json: $fentaRelFeatureSettingsJson")
            try {
                return fentaRelFeatureSettingsJson?.let {
                    moshi.adapter(FentaRelFeatureSettings::class.java).fromJson(it)
                }
            } catch (e: Exception) {
                DebugLogger.e(PLUGIN_TAG, "FentaRelFeatureSettings parse error", e)
            }
            return null
        }
    }
}
