/*
 * Turns fused location updates into a cold Flow of fixes. Each collection first checks foreground
 * location permission and then location services, and fails the flow with a LocationException if
 * either is missing. It then registers a high-accuracy callback on the main looper that sends each
 * fix into the flow. When the collector cancels, awaitClose unregisters that callback.
 * stopLocationUpdates can also unregister the stored callback from outside the flow.
 */
package antitheft.location

import android.annotation.SuppressLint
import android.location.Location
import android.os.Looper
import app.diagnostics.SdkLogger
import com.bd.android.shared.location.LocationClient
import com.bd.android.shared.permission.PermissionUtils
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.Priority
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch

class DefaultLocationClient(private val client: FusedLocationProviderClient) : LocationClient {

    /**
     * Holds the callback of the latest collection so that stopLocationUpdates can remove it; each
     * new collection overwrites it.
     */
    private var currentCallback: LocationCallback? = null
    private val locationTag = "ANTITHEFT_LOCATION_CLIENT"

    @SuppressLint("MissingPermission")
    override fun startLocationUpdates(interval: Long): Flow<Location> = callbackFlow {
        val context = EvroVioProvider.context

        if (PermissionUtils.hasNoForegroundLocationPermission(context)) {
            SdkLogger.debugWithTag(locationTag, "Missing foreground location permission")
            throw LocationClient.LocationException("Missing foreground location permission")
        }

        if (PermissionUtils.hasNoLocationServices(context)) {
            SdkLogger.debugWithTag(locationTag, "Missing location capability permission")
            throw LocationClient.LocationException("GPS is disabled")
        }

        // The interval is both the desired and the fastest rate, so an interval of 5000 yields at
        // most one fix every 5 seconds.
        val request = LocationRequest.Builder(interval).setPriority(Priority.PRIORITY_HIGH_ACCURACY).setMinUpdateIntervalMillis(interval).build()

        currentCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                super.onLocationResult(result)
                // Only the first location of a batched result is emitted and the rest are dropped.
                // send suspends, so it runs in a coroutine in the flow's scope rather than
                // directly in the callback.
                result.locations.firstOrNull()?.let { location ->
                    launch {
                        SdkLogger.verbose("Emitting location received: $location")
                        send(location)
                    }
                }
            }
        }

        currentCallback?.let {
            client.requestLocationUpdates(
                request, it, Looper.getMainLooper()
            )

            // Keeps the flow open until the collector cancels, then removes this collection's
            // callback.
            awaitClose { client.removeLocationUpdates(it) }
        }
    }

    override fun stopLocationUpdates() {
        currentCallback?.let {
            client.removeLocationUpdates(it)
            currentCallback = null
        }
    }
}
