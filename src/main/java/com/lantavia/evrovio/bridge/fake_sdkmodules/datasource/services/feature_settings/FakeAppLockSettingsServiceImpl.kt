/*
 * Implements AppLockSettingsService with no state and no storage: isSupportedFeatureSettings logs
 * a warning through DebugLogger and answers false, while loadAppLockFeatureSettings and
 * saveAppLockNotificationsSettings each throw IllegalAccessException at once. Code that checks
 * support first and then skips the other two calls never meets an exception.
 */
package com.lantavia.evrovio.bridge.fake_sdkmodules.datasource.services.feature_settings

import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.AppLockSettingsService
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

internal class FakeAppLockSettingsServiceImpl(
) : AppLockSettingsService {
    override fun isSupportedFeatureSettings(): Boolean {
        // return silently
        DebugLogger.w(PLUGIN_TAG, "FakeAppLockSettingsServiceImpl - isSupportedFeatureSettings - trying to access missing module - silent")
        // False comes back without throwing, so this check can be called freely.
        return false
    }

    override fun loadAppLockFeatureSettings(): String? {
        throw IllegalAccessException("FakeAppLockSettingsServiceImpl - loadAppLockFeatureSettings - trying to access missing module")
    }

    override fun saveAppLockNotificationsSettings(appLockFeatureSettingsJson: String, isFromServiceRestore: Boolean) {
        throw IllegalAccessException("FakeAppLockSettingsServiceImpl - saveAppLockNotificationsSettings - trying to access missing module")
    }
}
