/*
 * Keeps app-wide settings in companion properties, while the instance, created through
 * SingletonHolder from a Context, exposes that context. load copies a KarmaConfig into the shared
 * properties and hands its URL to SettingsManager; before load, isConfigured is false and reading
 * the lateinit names throws.
 */
package com.lantavia.karma

import android.content.Context
import com.lantavia.karma.managers.SettingsManager
import core.lazy.SingletonHolder
import java.util.concurrent.TimeUnit

class Configuration private constructor(context: Context) {

    val context: Context = context

    companion object : SingletonHolder<Configuration, Context>(::Configuration) {
        lateinit var defaultSensorName: String
        lateinit var bdDisplayName: String
        const val apiKey: String = "YOUR_API_KEY"
        /**
         * Stays -1 until load copies syncIntervalMinutes.
         */
        var syncInterval: Int = -1
        var timeUnit: TimeUnit = TimeUnit.MINUTES
        var productKeepAlive: Boolean = false
        var appContext: String? = null

        val isConfigured: Boolean
            get() = this::defaultSensorName.isInitialized
    }

    fun load(karmaConfig: KarmaConfig) {
        defaultSensorName = karmaConfig.sensorName
        bdDisplayName = karmaConfig.appDisplayName
        SettingsManager.setKarmaUrl(karmaConfig.kURL)
        syncInterval = karmaConfig.syncIntervalMinutes
        productKeepAlive = karmaConfig.productKeepAlive
        appContext = karmaConfig.appContext
    }
}
