/*
 * Wraps a NetworkCheck so the connectivity test can be swapped.
 */
package network

import android.net.ConnectivityManager

internal class ConnectionHolder(val connection: NetworkCheck) {
    fun isConnected(connectivityManager: ConnectivityManager) = connection.hasInternet(connectivityManager)
}
