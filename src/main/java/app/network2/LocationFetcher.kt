/*
 * Gets one high-accuracy location from the fused location provider and reports it through a
 * LocationCallback, retrying when a request fails or returns null. fetchLocation creates the
 * client and starts requestLocation at retry zero. requestLocation checks permission and GPS
 * state, then sends success to handleLocation and failure to handleFailure. Those two either end
 * with a callback call or call requestLocation again with the count raised by one, carrying the
 * same client and callback through every attempt.
 */
package app.network2

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.diagnostics.SdkLogger
import com.bd.android.shared.location.LocationCallback
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource

object LocationFetcher {
    /**
     * The lint warning is suppressed because lacksPermissions is checked just before
     * getCurrentLocation on each attempt.
     */
    @SuppressLint("MissingPermission")
    private fun requestLocation(context: Context, fusedLocationClient: FusedLocationProviderClient,
                                retryCount: Int, maxRetries: Int, callback: LocationCallback) {
        // Both checks run again on every retry, so if permission is revoked or GPS is switched off
        // between attempts, the sequence ends with an error instead of another request.
        if (lacksPermissions(context)) {
            callback.onLocationError("No location permission")
            return
        }

        if (isLocationServicesOff(context)) {
            callback.onLocationError("No location services")
            return
        }

        // A fresh token is made for each attempt, and the handlers cancel it once that attempt's
        // task has completed.
        val cancellationTokenSource = CancellationTokenSource()

        fusedLocationClient.getCurrentLocation(
            Priority.PRIORITY_HIGH_ACCURACY,
            cancellationTokenSource.token
        ).addOnSuccessListener { location ->
            handleLocation(cancellationTokenSource, callback, retryCount, maxRetries,
                context, fusedLocationClient, location)
        }.addOnFailureListener { exception ->
            handleFailure(cancellationTokenSource, retryCount, maxRetries, context,
                fusedLocationClient, callback, exception)
        }
    }

    private fun handleFailure(cancellationTokenSource: CancellationTokenSource, retryCount: Int,
                              maxRetries: Int, context: Context,
                              fusedLocationClient: FusedLocationProviderClient,
                              callback: LocationCallback, exception: Exception) {
        cancellationTokenSource.cancel()
        // Counting starts at zero, so maxRetries = 2 allows three requests: failures at counts 0
        // and 1 retry, and a failure at 2 reports the error, while maxRetries = 0 means a single
        // try.
        if (retryCount < maxRetries) {
            SdkLogger.debugWithTag("LocationUtils", "Location request failed, retrying... (${retryCount + 1}/$maxRetries): ${exception.message}")
            requestLocation(context, fusedLocationClient, retryCount + 1, maxRetries, callback)
        } else {
            callback.onLocationError("Failed to get location after $maxRetries retries: ${exception.message}")
        }
    }

    private fun handleLocation(cancellationTokenSource: CancellationTokenSource,
                               callback: LocationCallback, retryCount: Int, maxRetries: Int,
                               context: Context, fusedLocationClient: FusedLocationProviderClient,
                               location: Location?) {
        if (location != null) {
            cancellationTokenSource.cancel()
            callback.onLocationResult(location)
        } else {
            cancellationTokenSource.cancel()
            // A null location with no exception is retried under the same limit as a failure, and
            // the final error then carries no exception message.
            if (retryCount < maxRetries) {
                SdkLogger.debugWithTag("LocationUtils", "Location was null, retrying... (${retryCount + 1}/$maxRetries)")
                requestLocation(context, fusedLocationClient, retryCount + 1, maxRetries, callback)
            } else {
                callback.onLocationError("Failed to get location after $maxRetries retries")
            }
        }
    }

    fun fetchLocation(context: Context, maxRetries: Int, callback: LocationCallback) {
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        requestLocation(context, fusedLocationClient, 0, maxRetries, callback)
    }

    fun hasBackgroundLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun hasCoarseLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun hasFineLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun hasLocationPermissions(context: Context): Boolean {
        return hasFineLocationPermission(context) && hasCoarseLocationPermission(context)
    }

    fun isGpsEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * From Android 10 (Q) on, only the background permission is checked; below that, both fine and
     * coarse are required.
     */
    fun hasRequiredPermissions(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasBackgroundLocationPermission(context)
        } else {
            hasLocationPermissions(context)
        }
    }

    /**
     * Only the GPS provider counts, so a device with network location on but GPS off is treated as
     * off.
     */
    fun isLocationServicesOff(context: Context): Boolean {
        return !isGpsEnabled(context)
    }

    fun lacksPermissions(context: Context): Boolean {
        return !hasRequiredPermissions(context)
    }
}
