/*
 * Keeps the account privacy scan-completed notification settings in memory and saves their raw
 * JSON through the settings store. A save parses the JSON with Moshi and copies its two
 * notification parts into the in-memory value. It then writes the raw string to the store unless
 * the call comes from a service restore. Loading returns the store's string as is, while settings
 * returns only the in-memory value, so the two can differ.
 */
package com.lantavia.evrovio.accountprivacy.bridge.datasource.services.feature_settings

import com.lantavia.evrovio.accountprivacy.internal.datasource.feature_settings.InternalFeatureSettingsProvider

import com.squareup.moshi.Moshi

import com.lantavia.evrovio.accountprivacy.internal.model.settings.feature.AccountPrivacyFeatureSettings
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.AccountPrivacySettingsService

import app.settings.SettingsStore

internal class AccountPrivacySettingsServiceImpl(
    private val moshi: Moshi,
    private val settingsStoreManager: SettingsStore
) : AccountPrivacySettingsService, InternalFeatureSettingsProvider {

    /**
     * Starts from defaults and changes only when a save parses; settings returns this in-memory
     * copy and never reads the store.
     */
    private var accountPrivacyFeatureSettings: AccountPrivacyFeatureSettings =
        AccountPrivacyFeatureSettings()

    override val settings: AccountPrivacyFeatureSettings get() = accountPrivacyFeatureSettings

    /**
     * Always reports true, with no check of any state.
     */
    override fun isSupportedFeatureSettings(): Boolean = true

    override fun loadAccountPrivacyScanCompletedNotificationSettings(): String? {
        return settingsStoreManager.getScanCompletedNotificationSettings()
    }

    override fun saveAccountPrivacyScanCompletedNotificationSettings(
        scanCompletedNotificationSettingsJson: String,
        isFromServiceRestore: Boolean
    ) {
        val scanCompletedNotificationSettings = AccountPrivacyFeatureSettings.createSettings(
            scanCompletedNotificationSettingsJson,
            moshi
        )

        // When parsing yields null, the in-memory settings stay unchanged, but the raw JSON still
        // goes to the store below unless this is a restore.
        scanCompletedNotificationSettings?.let {
            // Positional arguments to copy fill the data class's first two properties in order;
            // any later properties keep their current values.
            accountPrivacyFeatureSettings = accountPrivacyFeatureSettings.copy(
                it.scanCompletedWithLeaksNotificationSettings,
                it.scanCompletedSafeNotificationSettings
            )
        }

        // Settings coming from a service restore are applied in memory only
        if (!isFromServiceRestore) {
            settingsStoreManager.setScanCompletedNotificationSettings(scanCompletedNotificationSettingsJson)
        }
    }
}
