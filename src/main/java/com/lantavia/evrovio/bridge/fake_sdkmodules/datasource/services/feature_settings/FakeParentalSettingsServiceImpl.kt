/*
 * Implements ParentalSettingsService for parental time notification settings, with no state:
 * isSupportedFeatureSettings logs a warning and answers false, and the load and the save both
 * throw IllegalAccessException. A caller that checks support before loading or saving avoids both
 * exceptions.
 */
package com.lantavia.evrovio.bridge.fake_sdkmodules.datasource.services.feature_settings

import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.ParentalSettingsService
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

internal class FakeParentalSettingsServiceImpl(
) : ParentalSettingsService {
    override fun isSupportedFeatureSettings(): Boolean {
        // return silently
        DebugLogger.w(PLUGIN_TAG, "FakeParentalSettingsServiceImpl - isSupportedFeatureSettings - trying to access missing module - silent")
        return false
    }

    override fun loadParentalTimeNotificationsSettings(): String? {
        throw IllegalAccessException("FakeParentalSettingsServiceImpl - loadParentalTimeUpdatedNotificationsSettings - trying to access missing module")
    }

    /**
     * The restore flag changes nothing; every call throws.
     */
    override fun saveParentalTimeNotificationsSettings(timeUpdateNotificationSettingsJson: String, isFromServiceRestore: Boolean) {
        throw IllegalAccessException("FakeParentalSettingsServiceImpl - saveParentalTimeNotificationsSettings - trying to access missing module")
    }
}
