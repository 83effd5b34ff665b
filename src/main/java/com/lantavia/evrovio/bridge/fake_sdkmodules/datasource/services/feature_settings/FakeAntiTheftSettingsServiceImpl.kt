package com.lantavia.evrovio.bridge.fake_sdkmodules.datasource.services.feature_settings

import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.AntiTheftSettingsService
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

/**
 * Used in place of AntiTheftSettingsService when that module is missing. isSupportedFeatureSettings
 * returns false; every load and save throws IllegalAccessException.
 */
internal class FakeAntiTheftSettingsServiceImpl : AntiTheftSettingsService {
    override fun isSupportedFeatureSettings(): Boolean {
        DebugLogger.w(PLUGIN_TAG, "FakeAntiTheftSettingsServiceImpl - isSupportedFeatureSettings - trying to access missing module - silent")
        return false
    }

    override fun loadAntiTheftFeatureSettings(): String? {
        throw IllegalAccessException("FakeAntiTheftSettingsServiceImpl - loadAntiTheftFeatureSettings - trying to access missing module")
    }

    override fun saveAntiTheftFeatureSettings(antiTheftFeatureSettingsJson: String, isFromServiceRestore: Boolean) {
        throw IllegalAccessException("FakeAntiTheftSettingsServiceImpl - saveAntiTheftFeatureSettings - trying to access missing module")
    }

    override fun loadAntiTheftNotificationsSettings(): String? {
        throw IllegalAccessException("FakeAntiTheftSettingsServiceImpl - loadAntiTheftNotificationsSettings - trying to access missing module")
    }

    override fun saveAntiTheftNotificationsSettings(antiTheftNotificationsSettingsJson: String, isFromServiceRestore: Boolean) {
        throw IllegalAccessException("FakeAntiTheftSettingsServiceImpl - saveAntiTheftNotificationsSettings - trying to access missing module")
    }
}
