/*
 * Keeps an in-memory BelbeDexFeatureSettings snapshot that is assembled one section at a time from
 * JSON payloads, and can also persist each payload as raw text in the SettingsStore. Each save
 * method parses its JSON through BelbeDexFeatureSettings.createSettings with the injected Moshi.
 * It then copies one section of the parsed result into the snapshot. Unless the call is a service
 * restore, it also writes the raw string to the store. The load methods only return the stored
 * strings and never update the snapshot that getSettings exposes.
 */
package com.lantavia.evrovio.belbedex.bridge.datasource.services.feature_settings

import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.BelbeDexSettingsService
import com.lantavia.evrovio.belbedex.internal.model.settings.feature.BelbeDexFeatureSettings
import com.squareup.moshi.Moshi
import app.belbedex.BelbeDexSettingsSource
import app.settings.SettingsStore

class BelbeDexSettingsServiceImpl(private val moshi: Moshi, private val settingsStoreManager: SettingsStore) :
    BelbeDexSettingsService, BelbeDexSettingsSource {
    /**
     * Starts from the default settings and is only ever replaced with a new copy, never mutated in
     * place.
     */
    private var belbeDexFeatureSettings: BelbeDexFeatureSettings =
        BelbeDexFeatureSettings()

    /**
     * Holds only sections whose save produced a non-null parse; every other section keeps its
     * default value.
     */
    override fun getSettings() = belbeDexFeatureSettings

    override fun loadBelbeDexNotificationsSettings(): String? {
        return settingsStoreManager.getBelbeDexNotificationsSettings()
    }
    override fun loadBelbeDexThreatUrlAlertOverlaySettings(): String? {
        return settingsStoreManager.getBelbeDexThreatUrlAlertOverlaySettings()
    }
    override fun loadBelbeDexThreatUrlNotificationSettings(): String? {
        return settingsStoreManager.getBelbeDexThreatUrlNotificationSettings()
    }

    override fun saveBelbeDexNotificationsSettings(
        belbeDexNotificationsSettingsJson: String,
        isFromServiceRestore: Boolean
    ) {
        // When createSettings returns null, the let block is skipped and the snapshot keeps its
        // previous notification section.
        BelbeDexFeatureSettings.createSettings(
            belbeDexNotificationsSettingsJson,
            moshi
        )?.let {
            // Only featureActivationNotificationSettings is taken from the parsed object, so
            // sections set by the other save methods survive this update.
            belbeDexFeatureSettings = belbeDexFeatureSettings.copy(
                featureActivationNotificationSettings = it.featureActivationNotificationSettings
            )
        }

        // The raw JSON is persisted whether or not parsing succeeded; with isFromServiceRestore
        // true, only the in-memory snapshot can change.
        if (!isFromServiceRestore) {
            settingsStoreManager.setBelbeDexNotificationsSettings(
                belbeDexNotificationsSettingsJson
            )
        }
    }
    override fun saveBelbeDexThreatUrlAlertOverlaySettings(
        belbeDexFeatureSettingsJson: String,
        isFromServiceRestore: Boolean
    ){
        BelbeDexFeatureSettings.createSettings(
            belbeDexFeatureSettingsJson,
            moshi
        )?.let {
            // Only threatUrlAlertOverlaySettings is copied; the parsed object's other sections are
            // discarded.
            belbeDexFeatureSettings = belbeDexFeatureSettings.copy(
                threatUrlAlertOverlaySettings = it.threatUrlAlertOverlaySettings
            )
        }

        if (!isFromServiceRestore) {
            settingsStoreManager.setBelbeDexThreatUrlAlertOverlaySettings(
                belbeDexFeatureSettingsJson
            )
        }
    }
    override fun saveBelbeDexThreatUrlNotificationSettings(
        belbeDexFeatureSettingsJson: String,
        isFromServiceRestore: Boolean
    ){
        BelbeDexFeatureSettings.createSettings(
            belbeDexFeatureSettingsJson,
            moshi
        )?.let {
            // The threat URL notification payload fills the chatAlertNotificationSettings section
            // of the snapshot.
            belbeDexFeatureSettings = belbeDexFeatureSettings.copy(
                chatAlertNotificationSettings = it.chatAlertNotificationSettings
            )
        }

        if (!isFromServiceRestore) {
            settingsStoreManager.setBelbeDexThreatUrlNotificationSettings(
                belbeDexFeatureSettingsJson
            )
        }
    }

    /**
     * Constant true; it does not depend on the snapshot or on whether any save succeeded.
     */
    override fun isSupportedFeatureSettings(): Boolean {
        return true
    }
}
