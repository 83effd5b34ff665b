package com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings

/**
 * Stores the App Lock settings that Dart sends, as JSON strings. The feature settings are loaded with
 * loadAppLockFeatureSettings and saved with saveAppLockNotificationsSettings (one JSON holds both).
 * Implementations for a missing module report false from isSupportedFeatureSettings and throw
 * IllegalAccessException from the load/save calls.
 */
interface AppLockSettingsService {
    fun isSupportedFeatureSettings(): Boolean

    fun loadAppLockFeatureSettings(): String?
    fun saveAppLockNotificationsSettings(appLockFeatureSettingsJson: String, isFromServiceRestore: Boolean = false)
}
