/*
 * Forwards the app's identifiers, keys and user agent, plus an optional login server client id,
 * unchanged and in the same order, in one call to SensitiveConfigStore.initialize.
 */
package com.lantavia.evrovio.framework

import app.config2.SensitiveConfigStore

object EvrovioConfigInitializer {
    /**
     * Only googleLoginServerClientId may be null; every other argument is a non-null String.
     */
    fun setSensitiveConfig(firebaseId: String, clientId: String, mapsApiKey: String,
                           customUserAgent: String,
                           appsFlyerDevKey: String,
                           appsFlyerAppId: String,
                           microsoftClarityProjectId: String,
                           googleLoginServerClientId: String?) {
        SensitiveConfigStore.initialize(firebaseId, clientId, mapsApiKey, customUserAgent, appsFlyerDevKey,  appsFlyerAppId, microsoftClarityProjectId, googleLoginServerClientId)
    }
}
