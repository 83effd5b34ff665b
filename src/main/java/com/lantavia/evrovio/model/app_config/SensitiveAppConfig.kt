/*
 * Holds service identifiers and keys as one immutable value; customUserAgent, mapsApiKey and
 * googleLoginServerClientId may be null.
 */
package com.lantavia.evrovio.model.app_config

data class SensitiveAppConfig(
    val firebaseId: String,
    val customUserAgent: String?,
    val clientId: String,
    val mapsApiKey: String?,
    val appsFlyerDevKey: String,
    val appsFlyerAppId: String,
    val microsoftClarityProjectId: String,
    val googleLoginServerClientId: String?
)
