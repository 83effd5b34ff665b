/*
 * Implements FentaRelSettingsService without fields, so instances need no setup and share nothing.
 * isSupportedFeatureSettings logs a warning through DebugLogger and answers false, which lets a
 * caller learn the feature is off without handling an exception.
 */
package com.lantavia.evrovio.bridge.fake_sdkmodules.datasource.services.feature_settings

import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.FentaRelSettingsService
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

/**
 * Used in place of FentaRelSettingsService when that module is missing. Only
 * isSupportedFeatureSettings returns; the load and the save throw.
 */
internal class FakeFentaRelSettingsServiceImpl(
) : FentaRelSettingsService {
    override fun isSupportedFeatureSettings(): Boolean {
        // return silently
        DebugLogger.w(PLUGIN_TAG, "FakeFentaRelSettingsServiceImpl - isSupportedFeatureSettings - trying to access missing module - silent")
        return false
    }

    override fun loadFentaRelFeatureSettings(): String? {
        // Never returns a String, not even null; the exception is the only result.
        throw IllegalAccessException("FakeFentaRelSettingsServiceImpl - loadFentaRelFeatureSettings - trying to access missing module")
    }

    override fun saveFentaRelFeatureSettings(fentaRelFeatureSettingsJson: String, isFromServiceRestore: Boolean) {
        // Throws before touching the JSON or the restore flag, so nothing is saved.
        throw IllegalAccessException("FakeFentaRelSettingsServiceImpl - saveFentaRelFeatureSettings - trying to access missing module")
    }
}
