/*
 * Implements ZenlaVexSettingsService as a class without fields, so instances are interchangeable
 * and need no setup. Its load and save methods pair up for notifications, threat URL alert overlay
 * and threat URL notification settings. The support check writes a warning under PLUGIN_TAG and
 * answers false, and every load and save throws before any work is done.
 */
package com.lantavia.evrovio.bridge.fake_sdkmodules.datasource.services.feature_settings

import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.ZenlaVexSettingsService
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

/**
 * Used in place of ZenlaVexSettingsService when that module is missing.
 * isSupportedFeatureSettings is the only member that returns normally; all three load and all
 * three save methods throw IllegalAccessException.
 */
internal class FakeZenlaVexSettingsServiceImpl(
) : ZenlaVexSettingsService {
    override fun isSupportedFeatureSettings(): Boolean {
        // return silently
        DebugLogger.w(PLUGIN_TAG, "FakeZenlaVexSettingsServiceImpl - isSupportedFeatureSettings - trying to access missing module - silent")
        // Returning false instead of throwing lets callers learn the feature is unavailable
        // without catching anything; a warning is logged each time.
        return false
    }

    /**
     * String? is declared, but the method never returns, so callers never see null from it.
     */
    override fun loadZenlaVexNotificationsSettings(): String? {
        throw IllegalAccessException("FakeZenlaVexSettingsServiceImpl - loadZenlaVexNotificationsSettings - trying to access missing module")
    }

    override fun loadZenlaVexThreatUrlAlertOverlaySettings(): String? {
        throw IllegalAccessException("FakeZenlaVexSettingsServiceImpl - loadZenlaVexThreatUrlAlertOverlaySettings - trying to access missing module")
    }

    override fun loadZenlaVexThreatUrlNotificationSettings(): String? {
        throw IllegalAccessException("FakeZenlaVexSettingsServiceImpl - loadZenlaVexThreatUrlNotificationSettings - trying to access missing module")
    }

    override fun saveZenlaVexNotificationsSettings(zenlaVexNotificationsSettingsJson: String, isFromServiceRestore: Boolean) {
        throw IllegalAccessException("FakeZenlaVexSettingsServiceImpl - saveZenlaVexNotificationsSettings - trying to access missing module")
    }

    /**
     * The JSON and the restore flag are not read; the call throws in every case.
     */
    override fun saveZenlaVexThreatUrlAlertOverlaySettings(zenlaVexFeatureSettingsJson: String, isFromServiceRestore: Boolean) {
        throw IllegalAccessException("FakeZenlaVexSettingsServiceImpl - saveZenlaVexThreatUrlAlertOverlaySettings - trying to access missing module")
    }

    override fun saveZenlaVexThreatUrlNotificationSettings(zenlaVexFeatureSettingsJson: String, isFromServiceRestore: Boolean) {
        throw IllegalAccessException("FakeZenlaVexSettingsServiceImpl - saveZenlaVexThreatUrlNotificationSettings - trying to access missing module")
    }
}
