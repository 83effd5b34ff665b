/*
 * Tracks Wi-Fi connectivity as one shared state flow. A process-wide instance, created lazily
 * through getInstance, registers a callback for Wi-Fi networks with internet capability when it is
 * built. onAvailable publishes the current BSSID and onLost resets the state to the sentinel
 * BSSID. Callers read or collect wifiState.
 */
package wifi.connection.status

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.bd.android.shared.SharedUtils
import kotlinx.coroutines.flow.MutableStateFlow

class ConnectionStatusManager private constructor(context: Context) {
    val wifiState = MutableStateFlow(WifiConnection(false, NON_ALLOWED_BSSID))

    private val networkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .build()

    private val networkCallback: ConnectivityManager.NetworkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                val connectionInfo = wifiManager.connectionInfo
                // A null BSSID falls back to the sentinel, so the state then has wifiOn true but
                // isConnected false.
                val bssid = connectionInfo.bssid ?: NON_ALLOWED_BSSID
                wifiState.value = WifiConnection(true, bssid)
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                wifiState.value = WifiConnection(false, NON_ALLOWED_BSSID)
            }
        }

    private val connectivityManager: ConnectivityManager =
        ContextCompat.getSystemService(context, ConnectivityManager::class.java) as ConnectivityManager
    private val wifiManager: WifiManager = context.applicationContext
        .getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * Runs after the property initializers above, so wifiManager and the callback exist before
     * registration, since the callback may fire once requestNetwork is called.
     */
    init {
        try {
            connectivityManager.requestNetwork(
                networkRequest,
                networkCallback
            )
        } catch (e: SecurityException) {
            // On failure no callback is registered and wifiState keeps its initial disconnected
            // value; with no crash reporter nothing is logged.
            SharedUtils.getCrashReporter()?.log("Security exception could not start connectivity manager for Android: " + Build.VERSION.SDK_INT)
        }
    }

    data class WifiConnection(val wifiOn: Boolean, val bssid: String) {
        /**
         * Depends only on the BSSID, not on wifiOn.
         */
        val isConnected: Boolean
            get() = NON_ALLOWED_BSSID != bssid
    }

    companion object {
        private const val NON_ALLOWED_BSSID = "02:00:00:00:00:00"

        @Volatile
        private var instance: ConnectionStatusManager? = null

        /**
         * Only the first caller's context builds the instance; later context arguments are
         * ignored.
         */
        fun getInstance(context: Context): ConnectionStatusManager {
            val current = instance
            if (current != null) return current
            // Rechecks under the lock so racing first callers create just one instance.
            return synchronized(this) {
                val locked = instance
                if (locked != null) locked
                else {
                    val created = ConnectionStatusManager(context)
                    instance = created
                    created
                }
            }
        }
    }
}
