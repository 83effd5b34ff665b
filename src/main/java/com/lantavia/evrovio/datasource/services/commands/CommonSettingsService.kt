/*
 * Holds common feature settings in memory and in a settings store: saving parses the JSON with
 * Moshi, replaces the cached object only when parsing succeeds, and stores the raw string unless
 * restoring.
 */
package com.lantavia.evrovio.datasource.services.commands

import com.lantavia.evrovio.model.settings.common.feature.CommonFeatureSettings
import com.squareup.moshi.Moshi
import app.settings.SettingsStore

/**
 * Class to handle the CommonFeatureSettings implementation
 */

class CommonSettingsService(
    private val moshi: Moshi,
    private val settingsStoreManager: SettingsStore,
) {

    private var commonFeatureSettings: CommonFeatureSettings = CommonFeatureSettings()
    val settings: CommonFeatureSettings
        get() = commonFeatureSettings

    fun loadCommonFeatureSettings(): String? {
        return settingsStoreManager.getCommonFeatureSettings()
    }

    fun saveCommonFeatureSettings(commonFeatureSettingsJson: String, isFromServiceRestore: Boolean) {
        // keep the settings object only if it could be created from the json
        CommonFeatureSettings.createSettings(commonFeatureSettingsJson, moshi)?.let {
            commonFeatureSettings = it
        }

        // Restoring skips the write-back; otherwise the raw string is stored even if parsing
        // failed and the cached object stayed unchanged.
        if (!isFromServiceRestore) {
            settingsStoreManager.setCommonFeatureSettings(commonFeatureSettingsJson)
        }
    }
}
