/*
 * Implements BelbeDexSettingsService with no fields, so every instance behaves alike and needs no
 * setup or call order. The support check writes a warning under PLUGIN_TAG and answers false. The
 * load and save methods come in three pairs, covering notifications, the threat URL alert overlay
 * and threat URL notifications, and every one of them throws before doing any work.
 */
package com.lantavia.evrovio.bridge.fake_sdkmodules.datasource.services.feature_settings

import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.BelbeDexSettingsService
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

/**
 * Used in place of BelbeDexSettingsService when that module is missing.
 * isSupportedFeatureSettings is the only member that returns normally; all three load and all
 * three save methods throw IllegalAccessException.
 */
internal class FakeBelbeDexSettingsServiceImpl(
) : BelbeDexSettingsService {
    override fun isSupportedFeatureSettings(): Boolean {
        // return silently
        DebugLogger.w(PLUGIN_TAG, "FakeBelbeDexSettingsServiceImpl - isSupportedFeatureSettings - trying to access missing module - silent")
        // Answering false rather than throwing lets a caller probe support without a try block;
        // the warning is logged on every call.
        return false
    }

    /**
     * Declared to return String? yet never returns, so the caller gets neither null nor a value,
     * only the exception.
     */
    override fun loadBelbeDexNotificationsSettings(): String? {
        throw IllegalAccessException("FakeBelbeDexSettingsServiceImpl - loadBelbeDexNotificationsSettings - trying to access missing module")
    }

    override fun loadBelbeDexThreatUrlAlertOverlaySettings(): String? {
        throw IllegalAccessException("FakeBelbeDexSettingsServiceImpl - loadBelbeDexThreatUrlAlertOverlaySettings - trying to access missing module")
    }

    override fun loadBelbeDexThreatUrlNotificationSettings(): String? {
        throw IllegalAccessException("FakeBelbeDexSettingsServiceImpl - loadBelbeDexThreatUrlNotificationSettings - trying to access missing module")
    }

    /**
     * Neither argument is read, and nothing is written whatever isFromServiceRestore holds.
     */
    override fun saveBelbeDexNotificationsSettings(belbeDexNotificationsSettingsJson: String, isFromServiceRestore: Boolean) {
        throw IllegalAccessException("FakeBelbeDexSettingsServiceImpl - saveBelbeDexNotificationsSettings - trying to access missing module")
    }

    override fun saveBelbeDexThreatUrlAlertOverlaySettings(belbeDexFeatureSettingsJson: String, isFromServiceRestore: Boolean) {
        throw IllegalAccessException("FakeBelbeDexSettingsServiceImpl - saveBelbeDexThreatUrlAlertOverlaySettings - trying to access missing module")
    }

    override fun saveBelbeDexThreatUrlNotificationSettings(belbeDexFeatureSettingsJson: String, isFromServiceRestore: Boolean) {
        throw IllegalAccessException("FakeBelbeDexSettingsServiceImpl - saveBelbeDexThreatUrlNotificationSettings - trying to access missing module")
    }
}
