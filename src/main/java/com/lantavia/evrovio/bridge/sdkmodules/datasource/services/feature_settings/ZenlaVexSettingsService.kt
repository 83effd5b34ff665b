package com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings

/**
 * Stores the ZenlaVex settings that Dart sends, as JSON strings. Each save is called with
 * isFromServiceRestore = true when the offline start replays the stored JSON, and with the default
 * false when the settings come from the app. Implementations for a missing module report false from
 * isSupportedFeatureSettings and throw IllegalAccessException from the load/save calls.
 */
interface ZenlaVexSettingsService {
    fun isSupportedFeatureSettings(): Boolean

    fun loadZenlaVexNotificationsSettings(): String?
    fun saveZenlaVexNotificationsSettings(zenlaVexNotificationsSettingsJson: String, isFromServiceRestore: Boolean = false)
    fun loadZenlaVexThreatUrlAlertOverlaySettings(): String?
    fun saveZenlaVexThreatUrlAlertOverlaySettings(zenlaVexFeatureSettingsJson: String, isFromServiceRestore: Boolean = false)
    fun loadZenlaVexThreatUrlNotificationSettings(): String?
    fun saveZenlaVexThreatUrlNotificationSettings(zenlaVexFeatureSettingsJson: String, isFromServiceRestore: Boolean = false)
}
