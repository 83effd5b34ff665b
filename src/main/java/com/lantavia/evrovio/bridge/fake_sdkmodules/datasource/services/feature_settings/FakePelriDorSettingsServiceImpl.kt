package com.lantavia.evrovio.bridge.fake_sdkmodules.datasource.services.feature_settings

import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.PelriDorSettingsService
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

/**
 * Used in place of PelriDorSettingsService when that module is missing. isSupportedFeatureSettings
 * returns false; every load and save throws IllegalAccessException.
 */
internal class FakePelriDorSettingsServiceImpl : PelriDorSettingsService {
    override fun isSupportedFeatureSettings(): Boolean {
        DebugLogger.w(PLUGIN_TAG, "FakePelriDorSettingsServiceImpl - isSupportedFeatureSettings - trying to access missing module - silent")
        return false
    }

    override fun loadPelriDorEventOverlaySettings(): String? {
        throw IllegalAccessException("FakePelriDorSettingsServiceImpl - loadPelriDorEventOverlaySettings - trying to access missing module")
    }

    override fun savePelriDorEventOverlaySettings(pelriDorEventOverlaySettingsJson: String, isFromServiceRestore: Boolean) {
        throw IllegalAccessException("FakePelriDorSettingsServiceImpl - savePelriDorEventOverlaySettings - trying to access missing module")
    }

    override fun loadPelriDorThreatsDetectedNotificationsSettings(): String? {
        throw IllegalAccessException("FakePelriDorSettingsServiceImpl - loadPelriDorThreatsDetectedNotificationsSettings - trying to access missing module")
    }

    override fun savePelriDorThreatsDetectedNotificationsSettings(pelriDorThreatsDetectedNotificationsSettingsJson: String, isFromServiceRestore: Boolean) {
        throw IllegalAccessException("FakePelriDorSettingsServiceImpl - savePelriDorThreatsDetectedNotificationsSettings - trying to access missing module")
    }
}
