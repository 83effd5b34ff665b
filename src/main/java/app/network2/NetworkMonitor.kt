/*
 * Exposes Wi-Fi connectivity as a cold Flow of Boolean. Each collector first gets the tracker's
 * current state, then registers its own callback for later changes, and unregisters it when
 * collection stops.
 */
package app.network2

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.bd.android.shared.BDUtils
import network.ConnectionHolder
import network.NetworkCapabilityChecker
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class NetworkMonitor constructor(private val connectivityManager: ConnectivityManager) {

    private val tracker = ConnectionHolder(NetworkCapabilityChecker())

    val connectedState: Flow<Boolean> = callbackFlow {
            val networkStateCallback = NetworkCallbackListener(this)

            // Only Wi-Fi transport is requested, so onAvailable and onLost fire for Wi-Fi networks
            // alone.
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()

            // This is sent before registering, so collectors get a value even if no callback ever
            // arrives.
            trySend(tracker.isConnected(connectivityManager))

            connectivityManager.registerNetworkCallback(request, networkStateCallback)

            awaitClose {
                BDUtils.logDebugDebug("NetworkMonitor", "awaitClose called")

                connectivityManager.unregisterNetworkCallback(networkStateCallback)
            }
        }

}
