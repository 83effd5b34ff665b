package com.lantavia.applock.sdk.commands

/**
 * Represents information about a trusted Wi-Fi network.
 *
 * This data class holds details about a trusted Wi-Fi network including SSID (service set identifier),
 * BSSID (access point MAC address), frequency band, radio frequency, location, and timestamp.
 *
 * @property ssid Name of the Wi-Fi network (Service Set Identifier)
 * @property bssid MAC address of the Wi-Fi access point
 * @property frequencyBand The Wi-Fi band (2.4GHz, 5GHz, 6GHz, 60GHz, or unspecified)
 * @property frequencyGhz The radio frequency of the network
 * @property latitude Geographic latitude of the network location (optional)
 * @property longitude Geographic longitude of the network location (optional)
 * @property timestamp Timestamp associated with the network entry
 */
data class TrustedWifi(
    val ssid: String?,
    val bssid: String?,
    val frequencyBand: WiFiBand = WiFiBand.UNSPECIFIED, // frequency band
    val frequencyGhz: Int? = 0,
    val latitude: Double? = null, // latitude of the wifi network
    val longitude: Double? = null, // longitude of the wifi network
    val timestamp: Long = 0 // timestamp of the wifi network
)
