/*
 * Builds the feature's overlay and notification settings from JSON using Moshi's reflective
 * adapter for the data class. Every field defaults to null, so JSON that omits a section still
 * parses.
 */
package com.lantavia.evrovio.belbedex.internal.model.settings.feature

import com.squareup.moshi.Moshi

import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

data class BelbeDexFeatureSettings(
	val threatUrlAlertOverlaySettings: BelbeDexUrlAlertOverlaySettings? = null,
	val chatAlertNotificationSettings: NotificationSettings? = null,
	val featureActivationNotificationSettings: NotificationSettings? = null
) {

	companion object {
		/**
		 * A null input skips Moshi and returns null. A literal JSON null also comes back as null
		 * from the adapter.
		 */
		fun createSettings(belbeDexOverlaySettingsJson: String?, moshi: Moshi): BelbeDexFeatureSettings? {
			DebugLogger.i(PLUGIN_TAG, "BelbeDexFeatureSettings - json: $belbeDexOverlaySettingsJson")
			return try {
				belbeDexOverlaySettingsJson?.let {
					moshi.adapter(BelbeDexFeatureSettings::class.java)
						.fromJson(it)
				}
			} catch (e: Exception) {
				// Parse and adapter failures are logged and swallowed, so callers only ever see
				// null rather than an exception.
				DebugLogger.e(PLUGIN_TAG, "BelbeDexFeatureSettings parse error", e)
				null
			}
		}
	}
}
