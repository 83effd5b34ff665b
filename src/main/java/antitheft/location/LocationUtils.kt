/*
 * Obtains a single high-accuracy device fix through the fused location client and uploads it for
 * the antitheft feature. fetchLocation starts a chain in which requestLocationWithRetry re-invokes
 * itself from its task listeners until it gets a non-null fix or runs out of retries, and reports
 * the outcome through the LocationCallback. The two upload methods supply such callbacks. Each
 * stores the fix in the shared lastLocation, sends it from a background coroutine and records the
 * outcome in InternalSettingsManager. isLocationEnabled is a separate check of the system location
 * setting.
 */
package antitheft.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Build
import app.antitheft.InternalSettingsManager
import app.diagnostics.SdkLogger
import com.bd.android.shared.location.LocationCallback
import com.bd.android.shared.permission.PermissionUtils
import com.lantavia.antitheft.sdk.CloudMessageManager
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import time.Clock

object LocationUtils {

    /**
     * Only this status from sendLocateResult counts as a successful upload.
     */
    private const val HTTP_OK_CODE = 200

    /**
     * Shared by all callers; the upload paths write it from background coroutines.
     */
    private var lastLocation: Location? = null

    /**
     * Writes the same field as setLastLocation, but also logs the fix at verbose level and does
     * not accept null.
     */
    fun cacheLocation(location: Location) {
        SdkLogger.verbose("AntitheftLocationUtils", "Caching location: $location")
        lastLocation = location
    }

    /**
     * Passing null clears the cached fix.
     */
    fun setLastLocation(location: Location?) {
        lastLocation = location
    }

    /**
     * One attempt of the fetch chain. Each attempt either ends the chain with one callback call or
     * starts the next attempt. Permission and location services are rechecked every time, so a
     * setting revoked between retries ends the chain with an error. With maxRetries 3, retryCount
     * runs 0, 1, 2, 3, so up to four requests are made.
     */
    @Suppress("TooGenericExceptionCaught")
    @SuppressLint("MissingPermission")
    private fun requestLocationWithRetry(
        fusedLocationClient: FusedLocationProviderClient,
        retryCount: Int,
        maxRetries: Int,
        callback: LocationCallback
    ) {
        val context = EvroVioProvider.context
        if (PermissionUtils.hasNoLocationPermission(context)) {
            callback.onLocationError("No location permission")
            return
        }
        if (PermissionUtils.hasNoLocationServices(context)) {
            callback.onLocationError("No location services")
            return
        }
        // A fresh token per attempt, cancelled once that attempt completes in either listener.
        val cancellationTokenSource = CancellationTokenSource()
        fusedLocationClient.getCurrentLocation(
            Priority.PRIORITY_HIGH_ACCURACY, cancellationTokenSource.token
        )
            .addOnSuccessListener { location ->
                if (location != null) {
                    cancellationTokenSource.cancel()
                    callback.onLocationResult(location)
                } else {
                    cancellationTokenSource.cancel()
                    // The retry starts inside the listener after the previous task has finished,
                    // so the call stack does not grow with each retry.
                    if (retryCount < maxRetries) {
                        SdkLogger.debug(
                            "AntitheftLocationUtils",
                            "Location was null, retrying... (${retryCount + 1}/$maxRetries)"
                        )
                        requestLocationWithRetry(fusedLocationClient, retryCount + 1, maxRetries, callback)
                    } else {
                        callback.onLocationError("Failed to get location after $maxRetries retries")
                    }
                }
            }
            .addOnFailureListener { exception ->
                cancellationTokenSource.cancel()
                // Failures draw on the same retry budget as null results but are not logged; only
                // the last exception's message reaches the callback.
                if (retryCount < maxRetries) {
                    requestLocationWithRetry(fusedLocationClient, retryCount + 1, maxRetries, callback)
                } else {
                    callback.onLocationError("Failed to get location after $maxRetries retries: ${exception.message}")
                }
            }
    }

    /**
     * Builds a new fused client on every call and starts the chain at retryCount 0.
     */
    fun fetchLocation(maxRetries: Int = 3, callback: LocationCallback) {
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(EvroVioProvider.context)
        requestLocationWithRetry(fusedLocationClient, 0, maxRetries, callback)
    }

    /**
     * On API 28 and later the system-wide switch decides. Below that, location counts as on when
     * either the GPS or the network provider is enabled.
     */
    fun isLocationEnabled(): Boolean {
        val locationManager = EvroVioProvider.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager.isLocationEnabled
        } else {
            @Suppress("DEPRECATION")
            (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        }
    }

    /**
     * Returns at once; the result shows only in the stored last-sync time, and failures are only
     * logged.
     */
    fun uploadCurrentLocation() {
        val locationCallback = object : LocationCallback {
            override fun onLocationResult(location: Location) {
                // The network upload runs in a new Default-dispatcher scope, off the thread that
                // delivers the fix.
                CoroutineScope(Dispatchers.Default).launch {
                    setLastLocation(location)
                    val statusCode = CloudMessageManager.sendLocateResult(EvroVioProvider.context, location)
                    // The sync time is saved only for status 200; any other status leaves the
                    // previous value in place.
                    if (statusCode == HTTP_OK_CODE) {
                        InternalSettingsManager.saveLocationLastSync(
                            Clock.now()
                        )
                    }
                }
            }

            override fun onLocationError(errorMessage: String) {
                SdkLogger.verbose("AntitheftLocationUtils", "Failed to get location: $errorMessage")
            }
        }

        fetchLocation(callback = locationCallback)
    }

    /**
     * Same flow as uploadCurrentLocation, but the outcome decides what is stored. On status 200
     * the fix is saved as its toString text. On a failed fetch or a non-200 upload,
     * rawBatteryLevel is saved instead.
     */
    fun uploadCurrentLocationWithBattery(rawBatteryLevel: Int) {
        val locationCallback = object : LocationCallback {
            override fun onLocationResult(location: Location) {
                CoroutineScope(Dispatchers.Default).launch {
                    setLastLocation(location)
                    val statusCode = CloudMessageManager.sendLocateResult(EvroVioProvider.context, location)
                    if (statusCode == HTTP_OK_CODE) {
                       InternalSettingsManager.saveLowBatteryLocation(location.toString())
                    } else {
                        InternalSettingsManager.saveLowBatteryLevel(rawBatteryLevel);
                    }

                }
            }

            override fun onLocationError(errorMessage: String) {
                SdkLogger.verbose("AntitheftLocationUtils", "Failed to get location: $errorMessage")

                InternalSettingsManager.saveLowBatteryLevel(rawBatteryLevel);
            }
        }

        fetchLocation(callback = locationCallback)
    }

}
