package com.lantavia.evrovio.accountprivacy.internal.datasource.feature_settings

import com.lantavia.evrovio.accountprivacy.internal.model.settings.feature.AccountPrivacyFeatureSettings

/**
 * Read-only view of the AccountPrivacy settings kept in memory by the settings service, for the event
 * handler.
 */
interface InternalFeatureSettingsProvider {
    val settings: AccountPrivacyFeatureSettings
}
