/*
 * Keeps the anti-theft feature settings in memory and mirrors their raw JSON in the settings
 * store. Each save parses the JSON with Moshi. If parsing yields null, the cached settings stay as
 * they were, yet the raw JSON is still stored. Notification JSON updates only
 * featureActivation5DaysNotificationSettings in the cached settings.
 */
package com.lantavia.evrovio.antitheft.bridge.datasource.services.feature_settings

import com.squareup.moshi.Moshi

import com.lantavia.evrovio.antitheft.internal.model.settings.feature.AntiTheftFeatureSettings
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.AntiTheftSettingsService

import antitheft.AntiTheftSettingsProvider
import app.settings.SettingsStore

class AntiTheftSettingsServiceImpl(
    private val moshi: Moshi,
    private val settingsStoreManager: SettingsStore
) : AntiTheftSettingsService, AntiTheftSettingsProvider {
    /**
     * Holds default settings until a save parses successfully. The load methods read the store and
     * never update this field.
     */
    private var antiTheftFeatureSettings = AntiTheftFeatureSettings()

    override fun getSettings(): AntiTheftFeatureSettings {
        return antiTheftFeatureSettings
    }

    override fun loadAntiTheftFeatureSettings(): String? {
        return settingsStoreManager.getAntiTheftFeatureSettings()
    }

    override fun loadAntiTheftNotificationsSettings(): String? {
        return settingsStoreManager.getAntiTheftNotificationsSettings()
    }

    override fun saveAntiTheftFeatureSettings(
        antiTheftFeatureSettingsJson: String,
        isFromServiceRestore: Boolean
    ) {
        AntiTheftFeatureSettings.createSettings(antiTheftFeatureSettingsJson, moshi)?.let {
            antiTheftFeatureSettings = it
        }

        // On a service restore nothing is written back to the store. Only the cached settings
        // change.
        if (!isFromServiceRestore) {
            settingsStoreManager.setAntiTheftFeatureSettings(antiTheftFeatureSettingsJson)
        }
    }

    override fun saveAntiTheftNotificationsSettings(
        antiTheftNotificationsSettingsJson: String,
        isFromServiceRestore: Boolean
    ) {
        // Only the notification part of the parsed settings replaces the current one
        AntiTheftFeatureSettings.createSettings(antiTheftNotificationsSettingsJson, moshi)?.let {
            // copy keeps all other fields of the current settings unchanged.
            antiTheftFeatureSettings = antiTheftFeatureSettings.copy(
                featureActivation5DaysNotificationSettings = it.featureActivation5DaysNotificationSettings
            )
        }

        // As with feature settings, a service restore skips the store write.
        if (!isFromServiceRestore) {
            settingsStoreManager.setAntiTheftNotificationsSettings(antiTheftNotificationsSettingsJson)
        }
    }

    override fun isSupportedFeatureSettings(): Boolean {
        return true
    }
}
