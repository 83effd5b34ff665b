/*
 * Keeps the app-lock feature settings in memory and writes incoming settings JSON to the settings
 * store. Callers save JSON with saveAppLockNotificationsSettings, read the stored text back with
 * loadAppLockFeatureSettings, and read the parsed state through settings.
 */
package com.lantavia.evrovio.applock.bridge.datasource.services.feature_settings

import com.lantavia.evrovio.applock.internal.model.settings.feature.AppLockFeatureSettings
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.AppLockSettingsService
import com.squareup.moshi.Moshi
import com.lantavia.evrovio.applock.internal.datasource.feature_settings.InternalFeatureSettingsProvider
import app.settings.SettingsStore

class AppLockSettingsServiceImpl(
    private val moshi: Moshi,
    private val settingsStoreManager: SettingsStore
) : AppLockSettingsService, InternalFeatureSettingsProvider {

    /**
     * Starts from default values and exists only in this instance; loadAppLockFeatureSettings does
     * not refresh it.
     */
    private var appLockFeatureSettings = AppLockFeatureSettings()

    override val settings: AppLockFeatureSettings
        get() = appLockFeatureSettings

    override fun saveAppLockNotificationsSettings(appLockFeatureSettingsJson: String, isFromServiceRestore: Boolean) {
        val settings = AppLockFeatureSettings.createSettings(appLockFeatureSettingsJson, moshi)

        if (settings != null) {
            // Only the unlock-attempt notification settings are taken from the parsed JSON, and
            // every other field keeps its current value. A null parse result leaves the state
            // unchanged.
            appLockFeatureSettings = appLockFeatureSettings.copy(unlockAttemptNotificationSettings = settings.unlockAttemptNotificationSettings)
        }

        // When restoring, the store is not written, so only fresh saves update it.
        if (!isFromServiceRestore) {
            settingsStoreManager.setAppLockFeatureSettings(appLockFeatureSettingsJson)
        }
    }

    override fun loadAppLockFeatureSettings(): String? {
        return settingsStoreManager.getAppLockFeatureSettings()
    }

    override fun isSupportedFeatureSettings(): Boolean {
        return true
    }
}
