package com.lantavia.evrovio.background_service.start_manager

import android.content.Context
import android.content.Intent

/**
 * Brings the service up without the app: from the settings the last app start stored.
 */
interface OfflineStartManager {
    /** The service start intent rebuilt from the stored settings, or null when none is stored. */
    fun getStartIntent(): Intent?

    fun startService()

    suspend fun initializeKarmaSdk(context: Context)

    suspend fun restoreLastAppServiceStartFeaturesSettings()

    suspend fun initializeSdk()
}
