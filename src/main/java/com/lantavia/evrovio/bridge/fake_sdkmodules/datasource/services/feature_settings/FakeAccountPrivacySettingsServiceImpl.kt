package com.lantavia.evrovio.bridge.fake_sdkmodules.datasource.services.feature_settings

import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.AccountPrivacySettingsService
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

/**
 * Used in place of AccountPrivacySettingsService when that module is missing. isSupportedFeatureSettings
 * returns false; every load and save throws IllegalAccessException.
 */
internal class FakeAccountPrivacySettingsServiceImpl : AccountPrivacySettingsService {
    override fun isSupportedFeatureSettings(): Boolean {
        DebugLogger.w(PLUGIN_TAG, "FakeAccountPrivacySettingsServiceImpl - isSupportedFeatureSettings - trying to access missing module - silent")
        return false
    }

    override fun loadAccountPrivacyScanCompletedNotificationSettings(): String? {
        throw IllegalAccessException("FakeAccountPrivacySettingsServiceImpl - loadAccountPrivacyScanCompletedNotificationSettings - trying to access missing module")
    }

    override fun saveAccountPrivacyScanCompletedNotificationSettings(scanCompletedNotificationSettingsJson: String, isFromServiceRestore: Boolean) {
        throw IllegalAccessException("FakeAccountPrivacySettingsServiceImpl - saveAccountPrivacyScanCompletedNotificationSettings - trying to access missing module")
    }
}
