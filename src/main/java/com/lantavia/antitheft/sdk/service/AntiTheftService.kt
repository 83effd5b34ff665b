/*
 * Keeps a started service tracking device location. Each start command must pass three checks, and
 * any failed check stops the service without a restart. Otherwise one location subscription is
 * launched, guarded by isRunning. Every location is sent with retry and then cached, each in its
 * own coroutine. onDestroy stops updates and cancels the shared scope.
 */
package com.lantavia.antitheft.sdk.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.antitheft.AntitheftManager
import com.bd.android.shared.location.LocationClient
import com.google.android.gms.location.LocationServices
import app.diagnostics.SdkLogger
import antitheft.location.DefaultLocationClient
import antitheft.location.LocationUtils
import app.antitheft.service.ServiceUtils
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

internal class AntiTheftService : Service() {

    private var isRunning = false
    private val tag = "ANTITHEFT_SERVICE"

    /**
     * One day, which is 86,400,000 ms, passed as the requested update interval.
     */
    private val checkIntervalMillis: Long = TimeUnit.DAYS.toMillis(1)

    /**
     * SupervisorJob keeps one failed child, such as a send, from cancelling the flow collector or
     * the other sends.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Built on first access, once the service can act as a Context; the access in onDestroy also
     * builds it if monitoring never started.
     */
    private val locationClientLazy = lazy { createLocationClient(this) }

    private fun createLocationClient(service: AntiTheftService): LocationClient {
        val fusedClient = LocationServices.getFusedLocationProviderClient(service)

        return DefaultLocationClient(fusedClient)
    }

    private val locationClient: LocationClient
        get() = locationClientLazy.value

    private fun startLocationMonitoring() {
        SdkLogger.verboseWithTag(tag, "Starting location monitoring")
        // catch sits before onEach, so it only handles errors from the location flow itself; after
        // it runs, the flow completes and no more locations arrive.
        locationClient
            .startLocationUpdates(checkIntervalMillis)
            .catch { e ->
                e.printStackTrace()
                SdkLogger.debugWithTag(tag, "Location client exception: $e")
            }
            .onEach { location ->
                SdkLogger.verboseWithTag(tag, "Location received: $location")
                // A separate coroutine per location keeps slow retries from blocking the
                // collector; caching happens only after sendLocationWithRetry returns.
                scope.launch {
                    ServiceUtils.sendLocationWithRetry(location)
                    LocationUtils.cacheLocation(location)
                }
            }
            .launchIn(scope)
    }

    override fun onCreate() {
        super.onCreate()
        SdkLogger.verboseWithTag(tag, "Creating AntiTheftService")
    }

    override fun onDestroy() {
        locationClient.stopLocationUpdates()
        scope.cancel()
        isRunning = false
        SdkLogger.verboseWithTag(tag, "AntiTheftService stopped")
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        SdkLogger.verboseWithTag(tag, "Starting AntiTheftService")

        if (!ServiceUtils.startEmptyForegroundService2(this)) {
            SdkLogger.errorWithTag(tag,"ForceForeground failed, stopping the service")
            stopSelf()
            return START_NOT_STICKY
        }

        if (!AntitheftManager.isInitialized()){
            SdkLogger.errorWithTag(tag,"AntiTheftManager not initialized, stopping the service")
            stopSelf()
            return START_NOT_STICKY
        }

        if (!ServiceUtils.hasLocationAccess()) {
            SdkLogger.errorWithTag(tag,"canStartForegroundService=false")
            stopSelf()
            return START_NOT_STICKY
        }

        // onStartCommand runs on every start request, and without this guard each request would
        // launch another collector.
        if (!isRunning) {
            SdkLogger.verboseWithTag(tag,"AntiTheftService is not running, starting it")
            startLocationMonitoring()
            isRunning = true
        }

        // A sticky restart recreates the service with isRunning false, so monitoring starts again
        // once the checks pass.
        return START_STICKY
    }
}
