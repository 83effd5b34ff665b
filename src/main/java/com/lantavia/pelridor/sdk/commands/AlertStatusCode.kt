package com.lantavia.pelridor.sdk.commands

/**
 * Codes skip 2 and 3, so map by code, never ordinal.
 */
enum class AlertStatusCode(val code: Int) {
    /**
     * We are sure that the app is not malicious
     */
    CLEAN(0),

    /**
     * The app is malicious or we think that it is malicious
     */
    MALWARE(1),

    /**
     * App Anomaly consider this app suspicious
     */
    PUA(4)
}
