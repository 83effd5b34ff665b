/*
 * Reports internet access from the active network's capabilities. No active network, or no
 * capabilities for it, yields false.
 */
package network

import android.net.ConnectivityManager
import android.net.NetworkCapabilities

internal class NetworkCapabilityChecker : NetworkCheck {
    override fun hasInternet(connectivityManager: ConnectivityManager): Boolean {
        val nw = connectivityManager.activeNetwork
        val actNw = connectivityManager.getNetworkCapabilities(nw)
        return actNw?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
}
