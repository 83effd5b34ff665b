package com.lantavia.karma

/**
 * Holds the fields needed for Karma SDK initialisation.
 */
data class KarmaConfig @JvmOverloads constructor(
        val sensorName: String,
        val appDisplayName: String,
        val syncIntervalMinutes: Int = 15,
        val kURL: String? = null,
        val productKeepAlive: Boolean = true,
        val appContext: String? = null
)
