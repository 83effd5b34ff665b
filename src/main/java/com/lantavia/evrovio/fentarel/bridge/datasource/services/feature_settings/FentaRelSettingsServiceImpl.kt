/*
 * Keeps the feature settings in memory and mirrors their JSON in the settings store. Saving parses
 * the JSON with Moshi and swaps in the result when parsing yields one, then writes the JSON to the
 * store unless the save is a restore. The settings property reads the in-memory object, which
 * starts as defaults.
 */
package com.lantavia.evrovio.fentarel.bridge.datasource.services.feature_settings

import app.settings.SettingsStore
import com.squareup.moshi.Moshi
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.FentaRelSettingsService
import com.lantavia.evrovio.fentarel.internal.model.settings.feature.FentaRelFeatureSettings
import settings2.FeatureSettingsProvider

internal class FentaRelSettingsServiceImpl(
    private val moshi: Moshi,
    private val settingsStoreManager: SettingsStore
) : FentaRelSettingsService, FeatureSettingsProvider {

    override fun isSupportedFeatureSettings(): Boolean {
        return true
    }

    // at the beginning, here we keep a default settings set.
    private var fentaRelFeatureSettings: FentaRelFeatureSettings = FentaRelFeatureSettings()

    /**
     * Returns the stored JSON as it is; the in-memory settings change only through
     * saveFentaRelFeatureSettings.
     */
    override fun loadFentaRelFeatureSettings(): String? =
        settingsStoreManager.getFentaRelFeatureSettings()

    override fun saveFentaRelFeatureSettings(
        fentaRelFeatureSettingsJson: String,
        isFromServiceRestore: Boolean
    ) {
        FentaRelFeatureSettings.createSettings(fentaRelFeatureSettingsJson, moshi)?.let {
            fentaRelFeatureSettings = it
        }
        // A restore only refreshes the in-memory copy, while any other save also writes the JSON
        // to the store.
        if (isFromServiceRestore.not()) {
            settingsStoreManager.setFentaRelFeatureSettings(fentaRelFeatureSettingsJson)
        }
    }

    override val settings: FentaRelFeatureSettings get() = fentaRelFeatureSettings

}
