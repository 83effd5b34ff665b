package com.lantavia.evrovio.applock.internal.datasource.feature_settings

import com.lantavia.evrovio.applock.internal.model.settings.feature.AppLockFeatureSettings

/**
 * Read-only view of the AppLock settings kept in memory by the settings service, for the event
 * handler.
 */
interface InternalFeatureSettingsProvider {
    val settings: AppLockFeatureSettings
}
