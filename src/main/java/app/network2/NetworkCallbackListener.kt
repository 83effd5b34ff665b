/*
 * Forwards ConnectivityManager callbacks into a producer channel, sending true when a network
 * becomes available and false when it is lost.
 */
package app.network2

import android.net.ConnectivityManager
import android.net.Network
import com.bd.android.shared.BDUtils
import kotlinx.coroutines.channels.ProducerScope

internal class NetworkCallbackListener(producerScope: ProducerScope<Boolean>) : ConnectivityManager.NetworkCallback() {
    private val producerScope: ProducerScope<Boolean> = producerScope
    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        BDUtils.logDebugDebug("NetworkMonitor", "onAvailable emit")
        // trySend does not suspend and its result is ignored, so a value is dropped if the channel
        // is closed.
        producerScope.trySend(true)
    }

    override fun onLost(network: Network) {
        producerScope.trySend(false)
        BDUtils.logDebugDebug("NetworkMonitor", "onLost emit")
        super.onLost(network)
    }
}
