package com.lantavia.antitheft.sdk

import android.content.Context
import android.location.Location
import app.antitheft.InternalSettingsManager
import com.bd.android.shared.CustomCloudActions
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import connect.login.PdiBuilder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Anti-theft messages to the cloud (connect/antitheft_mgmt), and the delayed work around them
 * (the retries of a location send), which shutdown cancels.
 */
object CloudMessageManager {

    private const val SERVICE = "connect/antitheft_mgmt"
    private const val METHOD_LOCATE_RESULT = "locate_result"

    private var delayedActions: Job = SupervisorJob()

    /**
     * Sends the device location, with the Wi-Fi networks in range, for this app. Returns the HTTP
     * status, or -1 when there is no app id or PDI to send it with.
     */
    @JvmStatic
    fun sendLocateResult(context: Context, location: Location): Int {
        val appId = EvroVioProvider.appId ?: return -1
        val pdi = PdiBuilder.getPdi(appId) ?: return -1
        val params = JSONObject().apply {
            put("latitude", location.latitude)
            put("longitude", location.longitude)
            put("accuracy", location.accuracy.toDouble())
            // The fix time goes out in seconds.
            put("timestamp", location.time / 1000)
            InternalSettingsManager.getWifiScanJson()?.let { put("wifi", it) }
        }
        return CustomCloudActions.sendCloudMessage(SERVICE, METHOD_LOCATE_RESULT, params, pdi)
    }

    /**
     * Runs block as delayed work: cancelDelayedActions stops it, and then this returns null.
     */
    internal suspend fun <T> runDelayed(block: suspend () -> T): T? {
        val job = synchronized(this) { delayedActions }
        return try {
            withContext(job) { block() }
        } catch (e: CancellationException) {
            null
        }
    }

    /** Stops every delayed action still pending (e.g. location retries). */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun cancelDelayedActions(context: Context) {
        synchronized(this) {
            delayedActions.cancel()
            delayedActions = SupervisorJob()
        }
    }
}
