package host

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's fused location provider (Google Play services), over what Android's LocationManager knows (the fixes
 * Robolectric's LocationManager is given), from its GPS provider when on, else the network one: getCurrentLocation and
 * getLastLocation answer with its fix, requestLocationUpdates(request, callback, looper) passes its updates on. Other
 * calls are not offered. A Robolectric shadow, named in robolectric.properties for every test and the host example.
 */
@Implements(LocationServices::class)
class FusedLocationStandIn {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = client(context)

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient = client(activity)

        private fun client(context: Context): FusedLocationProviderClient {
            val manager = context.getSystemService(LocationManager::class.java)!!
            val provider = { if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER }
            val listeners = mutableMapOf<LocationCallback, android.location.LocationListener>()
            return Proxy.newProxyInstance(FusedLocationProviderClient::class.java.classLoader,
                arrayOf(FusedLocationProviderClient::class.java)) { proxy, method, args ->
                when (method.name) {
                    "getCurrentLocation" -> TaskCompletionSource<Location?>().also { source ->
                        manager.getCurrentLocation(provider(), null, context.mainExecutor) { source.trySetResult(it) }
                    }.task
                    "getLastLocation" -> Tasks.forResult(manager.getLastKnownLocation(provider()))
                    "requestLocationUpdates" -> {
                        if (args.size != 3 || args[1] !is LocationCallback) throw UnsupportedOperationException("FusedLocationStandIn: updates to a listener")
                        val callback = args[1] as LocationCallback
                        val listener = android.location.LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
                        listeners[callback] = listener
                        manager.requestLocationUpdates(provider(), (args[0] as LocationRequest).intervalMillis, 0f, listener,
                            args[2] as Looper? ?: Looper.getMainLooper())
                        Tasks.forResult(null)
                    }
                    "removeLocationUpdates" -> {
                        listeners.remove(args[0])?.let { manager.removeUpdates(it) }
                        Tasks.forResult(null)
                    }
                    "hashCode" -> System.identityHashCode(proxy)
                    "equals" -> proxy === args[0]
                    "toString" -> "FusedLocationStandIn"
                    else -> throw UnsupportedOperationException("FusedLocationStandIn: ${method.name}")
                }
            } as FusedLocationProviderClient
        }
    }
}
