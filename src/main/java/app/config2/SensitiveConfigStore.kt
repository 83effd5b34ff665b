/*
 * Holds one process-wide SensitiveAppConfig that stays null until initialize builds it from the
 * keys and ids passed in; only this object can set it, and each initialize call replaces the
 * previous value.
 */
package app.config2

import com.lantavia.evrovio.model.app_config.SensitiveAppConfig

object SensitiveConfigStore {

    /**
     * Readers must handle null when initialize has not yet run.
     */
    internal var sensitiveConfig: SensitiveAppConfig? = null
        private set

    fun initialize(
        firebaseId: String,
        clientId: String,
        mapsApiKey: String,
        customUserAgent: String,
        appsFlyerDevKey: String,
        appsFlyerAppId: String,
        microsoftClarityProjectId: String,
        googleLoginServerClientId: String?,
    ) {
        this.sensitiveConfig = SensitiveAppConfig(
            firebaseId = firebaseId,
            customUserAgent = customUserAgent,
            clientId = clientId,
            mapsApiKey = mapsApiKey,
            appsFlyerDevKey = appsFlyerDevKey,
            appsFlyerAppId = appsFlyerAppId,
            microsoftClarityProjectId = microsoftClarityProjectId,
            googleLoginServerClientId = googleLoginServerClientId,
        )
    }
}
