package com.lantavia.evrovio.pelridor.internal.datasource.feature_settings

import com.lantavia.evrovio.pelridor.internal.model.settings.feature.PelriDorFeatureSettings

/**
 * Read-only view of the PelriDor settings kept in memory by the settings service, for the event
 * handler.
 */
interface InternalFeatureSettingsProvider {
    val settings: PelriDorFeatureSettings
}
