/*
 * Implements ManagementSettingsService, which here covers one settings pair for the parental
 * control ask-for-more-time notification plus a support check. The check logs a warning and
 * answers false. The load and the save throw IllegalAccessException, so the only result a caller
 * can get without a try block is that false.
 */
package com.lantavia.evrovio.bridge.fake_sdkmodules.datasource.services.feature_settings

import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.ManagementSettingsService
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

internal class FakeManagementSettingsServiceImpl(
) : ManagementSettingsService {
    override fun isSupportedFeatureSettings(): Boolean {
        // return silently
        DebugLogger.w(PLUGIN_TAG, "FakeManagementSettingsServiceImpl - isSupportedFeatureSettings - trying to access missing module - silent")
        // No exception here, unlike the two methods below.
        return false
    }

    override fun loadParentalControlAskForMoreTimeNotificationSettings(): String? {
        throw IllegalAccessException("FakeManagementSettingsServiceImpl - loadParentalControlAskForMoreTimeNotificationSettings - trying to access missing module")
    }

    override fun saveParentalControlAskForMoreTimeNotificationSettings(askForMoreTimeNotificationSettingsJson: String, isFromServiceRestore: Boolean) {
        throw IllegalAccessException("FakeManagementSettingsServiceImpl - saveParentalControlAskForMoreTimeNotificationSettings - trying to access missing module")
    }
}
