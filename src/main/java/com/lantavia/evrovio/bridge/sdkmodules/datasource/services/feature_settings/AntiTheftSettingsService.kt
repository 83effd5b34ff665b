package com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings

/**
 * Stores the AntiTheft settings that Dart sends, as JSON strings. Each save is called with
 * isFromServiceRestore = true when the offline start replays the stored JSON, and with the default
 * false when the settings come from the app. Implementations for a missing module report false from
 * isSupportedFeatureSettings and throw IllegalAccessException from the load/save calls.
 */
interface AntiTheftSettingsService {
    fun isSupportedFeatureSettings(): Boolean

    fun loadAntiTheftFeatureSettings(): String?
    fun saveAntiTheftFeatureSettings(antiTheftFeatureSettingsJson: String, isFromServiceRestore: Boolean = false)
    fun loadAntiTheftNotificationsSettings(): String?
    fun saveAntiTheftNotificationsSettings(antiTheftNotificationsSettingsJson: String, isFromServiceRestore: Boolean = false)
}
