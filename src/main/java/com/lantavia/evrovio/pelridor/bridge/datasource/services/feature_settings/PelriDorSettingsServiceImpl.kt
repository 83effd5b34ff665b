/*
 * Keeps an in-memory PelriDorFeatureSettings built from JSON strings and reads and writes the raw
 * JSON through SettingsStore. Each save parses its JSON with Moshi and copies only the matching
 * section into settings. If the JSON cannot be parsed, settings stays unchanged, but the raw
 * string is still persisted unless the call comes from a service restore. The restore path passes
 * true for that flag so that JSON just loaded from the store is not written back.
 */
package com.lantavia.evrovio.pelridor.bridge.datasource.services.feature_settings

import com.squareup.moshi.Moshi

import com.lantavia.evrovio.pelridor.internal.model.settings.feature.PelriDorFeatureSettings
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.PelriDorSettingsService

import app.settings.SettingsStore

import com.lantavia.evrovio.pelridor.internal.datasource.feature_settings.InternalFeatureSettingsProvider

class PelriDorSettingsServiceImpl(
    private val moshi: Moshi,
    private val settingsStoreManager: SettingsStore,
) : PelriDorSettingsService, InternalFeatureSettingsProvider {
    override fun isSupportedFeatureSettings(): Boolean {
        return true
    }

    /**
     * Starts with default values; each save replaces it with a copy in which only one section
     * changes.
     */
    override var settings: PelriDorFeatureSettings = PelriDorFeatureSettings()
        private set

    /**
     * Returns the stored raw JSON unparsed; it takes effect only once it is passed back through
     * the matching save method.
     */
    override fun loadPelriDorEventOverlaySettings(): String? {
        return settingsStoreManager.getPelriDorEventOverlaySettings()
    }

    override fun loadPelriDorThreatsDetectedNotificationsSettings(): String? {
        return settingsStoreManager.getPelriDorThreatsDetectedNotificationsSettings()
    }

    override fun savePelriDorEventOverlaySettings(pelriDorEventOverlaySettingsJson: String, isFromServiceRestore: Boolean) {
        val settingsContainer = PelriDorFeatureSettings.createSettings(
            pelriDorEventOverlaySettingsJson,
            moshi
        )
        if (settingsContainer != null) {
            settings = settings.copy(pelriDorEventOverlaySettings = settingsContainer.pelriDorEventOverlaySettings)
        }

        // This check does not depend on whether parsing succeeded, so malformed JSON is still
        // persisted when not restoring.
        if (!isFromServiceRestore) {
            // persist the received settings json
            settingsStoreManager.setPelriDorEventOverlaySettings(pelriDorEventOverlaySettingsJson)
        }
    }

    override fun savePelriDorThreatsDetectedNotificationsSettings(
        pelriDorThreatsDetectedNotificationsSettingsJson: String,
        isFromServiceRestore: Boolean
    ) {
        val settingsContainer = PelriDorFeatureSettings.createSettings(
            pelriDorThreatsDetectedNotificationsSettingsJson,
            moshi
        )
        if (settingsContainer != null) {
            // From the threats-detected notifications JSON, the section taken is
            // appUsageAnomalyDetectedNotificationSettings; all other parsed fields are ignored.
            settings = settings.copy(appUsageAnomalyDetectedNotificationSettings = settingsContainer.appUsageAnomalyDetectedNotificationSettings)
        }

        if (!isFromServiceRestore) {
            // persist the received settings json
            settingsStoreManager.setPelriDorThreatsDetectedNotificationsSettings(pelriDorThreatsDetectedNotificationsSettingsJson)
        }
    }
}
