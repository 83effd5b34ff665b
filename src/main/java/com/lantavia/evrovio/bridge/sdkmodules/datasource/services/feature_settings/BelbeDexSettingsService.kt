package com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings

/**
 * Stores the BelbeDex settings that Dart sends, as JSON strings. Each save is called with
 * isFromServiceRestore = true when the offline start replays the stored JSON, and with the default
 * false when the settings come from the app. Implementations for a missing module report false from
 * isSupportedFeatureSettings and throw IllegalAccessException from the load/save calls.
 */
interface BelbeDexSettingsService {
    fun isSupportedFeatureSettings(): Boolean

    fun loadBelbeDexNotificationsSettings(): String?
    fun saveBelbeDexNotificationsSettings(belbeDexNotificationsSettingsJson: String, isFromServiceRestore: Boolean = false)
    fun loadBelbeDexThreatUrlAlertOverlaySettings(): String?
    fun saveBelbeDexThreatUrlAlertOverlaySettings(belbeDexFeatureSettingsJson: String, isFromServiceRestore: Boolean = false)
    fun loadBelbeDexThreatUrlNotificationSettings(): String?
    fun saveBelbeDexThreatUrlNotificationSettings(belbeDexFeatureSettingsJson: String, isFromServiceRestore: Boolean = false)
}
