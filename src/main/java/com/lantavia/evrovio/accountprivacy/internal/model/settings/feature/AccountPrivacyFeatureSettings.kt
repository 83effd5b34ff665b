/*
 * Parses JSON into optional notification settings for scans that end with leaks or safely. The
 * result is null when the input is null or cannot be parsed.
 */
package com.lantavia.evrovio.accountprivacy.internal.model.settings.feature

import com.squareup.moshi.Moshi

import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

data class AccountPrivacyFeatureSettings(
    val scanCompletedWithLeaksNotificationSettings: NotificationSettings? = null,
    val scanCompletedSafeNotificationSettings: NotificationSettings? = null
) {
    companion object {
        fun createSettings(accountPrivacyFeatureSettingsJson: String?, moshi: Moshi): AccountPrivacyFeatureSettings? {
            DebugLogger.i(PLUGIN_TAG, "AccountPrivacyFeatureSettings - json: $accountPrivacyFeatureSettingsJson")
            if (accountPrivacyFeatureSettingsJson != null) {
                try {
                    // Any exception from adapter lookup or parsing is logged and swallowed here.
                    // The caller therefore sees only null.
                    val jsonAdapter = moshi.adapter(AccountPrivacyFeatureSettings::class.java)
                    // fromJson can also return null, for example when the JSON text is the literal
                    // null.
                    return jsonAdapter.fromJson(accountPrivacyFeatureSettingsJson)
                } catch (e: Exception) {
                    DebugLogger.e(PLUGIN_TAG, "AccountPrivacyFeatureSettings parse error", e)
                }
            }

            return null
        }
    }
}
