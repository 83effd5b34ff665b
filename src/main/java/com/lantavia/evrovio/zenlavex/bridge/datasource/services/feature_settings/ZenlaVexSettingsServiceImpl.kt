/*
 * Keeps an in-memory ZenlaVexFeatureSettings snapshot and mirrors three raw JSON settings blobs
 * into a SettingsStore. Each save method parses its JSON with Moshi through createSettings, merges
 * only its own section into the snapshot with copy, then stores the raw string unless the call
 * comes from a service restore. The load methods return those stored strings. A caller can feed
 * them back into the matching save with isFromServiceRestore set to true, which rebuilds the
 * snapshot without writing the store again.
 */
package com.lantavia.evrovio.zenlavex.bridge.datasource.services.feature_settings

import com.squareup.moshi.Moshi
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.ZenlaVexSettingsService
import com.lantavia.evrovio.zenlavex.internal.model.settings.feature.ZenlaVexFeatureSettings
import app.fenbelor.FeatureSettingsProvider
import app.settings.SettingsStore

internal class ZenlaVexSettingsServiceImpl(
    private val moshi: Moshi,
    private val settingsStoreManager: SettingsStore,
) : ZenlaVexSettingsService, FeatureSettingsProvider {

    /**
     * Starts as a default-constructed settings object. Until a save parses successfully,
     * getSettings returns these defaults.
     */
    private var zenlaVexFeatureSettings = ZenlaVexFeatureSettings()

    override fun getSettings(): ZenlaVexFeatureSettings = zenlaVexFeatureSettings

    override fun loadZenlaVexNotificationsSettings(): String? {
        return settingsStoreManager.getZenlaVexNotificationsSettings()
    }

    override fun loadZenlaVexThreatUrlAlertOverlaySettings(): String? {
        return settingsStoreManager.getZenlaVexThreatUrlAlertOverlaySettings()
    }

    override fun loadZenlaVexThreatUrlNotificationSettings(): String? {
        return settingsStoreManager.getZenlaVexThreatUrlNotificationSettings()
    }

    override fun saveZenlaVexNotificationsSettings(
        zenlaVexNotificationsSettingsJson: String,
        isFromServiceRestore: Boolean,
    ) {
        // A null result from createSettings skips the merge and leaves the snapshot unchanged.
        // Only the two-days activation section is taken, so sections filled by the other save
        // methods survive.
        ZenlaVexFeatureSettings.createSettings(zenlaVexNotificationsSettingsJson, moshi)
            ?.let { notificationSettings ->
                zenlaVexFeatureSettings = zenlaVexFeatureSettings.copy(
                    featureActivation2DaysNotificationSettings = notificationSettings.featureActivation2DaysNotificationSettings,
                )
            }
        // The store write does not depend on whether parsing succeeded. It is skipped only on
        // restore, when the JSON came from the store.
        if (!isFromServiceRestore) settingsStoreManager.setZenlaVexNotificationsSettings(
            zenlaVexNotificationsSettingsJson
        )
    }

    override fun saveZenlaVexThreatUrlAlertOverlaySettings(
        zenlaVexFeatureSettingsJson: String,
        isFromServiceRestore: Boolean,
    ) {
        ZenlaVexFeatureSettings.createSettings(zenlaVexFeatureSettingsJson, moshi)
            ?.let {
                zenlaVexFeatureSettings = zenlaVexFeatureSettings.copy(
                    threatUrlAlertOverlaySettings = it.threatUrlAlertOverlaySettings,
                )
            }

        if (!isFromServiceRestore) settingsStoreManager.setZenlaVexThreatUrlAlertOverlaySettings(
            zenlaVexFeatureSettingsJson
        )
    }

    override fun saveZenlaVexThreatUrlNotificationSettings(
        zenlaVexFeatureSettingsJson: String,
        isFromServiceRestore: Boolean,
    ) {
        ZenlaVexFeatureSettings.createSettings(zenlaVexFeatureSettingsJson, moshi)
            ?.let {
                // The threat URL notification JSON fills two sections, SMS alerts and notification
                // alerts, and both are replaced together.
                zenlaVexFeatureSettings = zenlaVexFeatureSettings.copy(
                    smsAlertNotificationSettings = it.smsAlertNotificationSettings,
                    notificationAlertNotificationSettings = it.notificationAlertNotificationSettings,
                )
            }
        if (!isFromServiceRestore) settingsStoreManager.setZenlaVexThreatUrlNotificationSettings(
            zenlaVexFeatureSettingsJson
        )
    }

    /**
     * Always reports support, whatever the current settings hold.
     */
    override fun isSupportedFeatureSettings(): Boolean {
        return true
    }
}
