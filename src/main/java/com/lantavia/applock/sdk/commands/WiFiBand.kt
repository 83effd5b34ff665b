package com.lantavia.applock.sdk.commands

/**
 * WiFi frequency bands supported by Android devices.
 *
 * This enum represents the different WiFi frequency bands that can be used for network connections.
 * Each band has different characteristics:
 * - 2.4 GHz: Better range, more susceptible to interference
 * - 5 GHz: Higher speeds, less interference, shorter range
 * - 6 GHz: WiFi 6E and later standards, highest speeds for close range
 * - 60 GHz: Millimeter wave band for ultra-high speed, very short range
 */
enum class WiFiBand {
    /**
     * 2.4 GHz band - offers better range but more susceptible to interference.
     */
    WIFI_BAND_24_GHZ,

    /**
     * 5 GHz band - offers higher speeds with less interference but shorter range.
     */
    WIFI_BAND_5_GHZ,

    /**
     * 6 GHz band - used by WiFi 6E and later standards.
     */
    WIFI_BAND_6_GHZ,

    /**
     * 60 GHz band - millimeter wave band for ultra-high speed with very short range.
     */
    WIFI_BAND_60_GHZ,

    /**
     * Unspecified band - band information is not available or not applicable.
     */
    UNSPECIFIED
}
