/*
 * Watches Wi-Fi connectivity and adds the connected access point as a trusted Wi-Fi when its SSID
 * is already trusted under a different BSSID and the device is near where that SSID was recorded.
 * startListening collects the connected-state flow on a background coroutine and reads the current
 * WifiInfo. It then asks TrustedWifiUtils.shouldTrust and, on a match, calls
 * requestLocationForWifi. That method fetches a location asynchronously and saves the entry
 * through AppLockManager from the callback. stopListening cancels the collecting job, so
 * startListening must have run before it.
 */
package app.network2

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.net.ConnectivityManager
import android.net.wifi.WifiInfo
import antitheft2.AppLockManager
import antitheft2.normalizeSsid
import com.bd.android.shared.BDUtils
import com.bd.android.shared.SharedUtils
import com.bd.android.shared.location.LocationCallback
import com.lantavia.applock.sdk.commands.TrustedWifi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TrustedWifiMerger(private val context: Context) {
    /**
     * Assigned only in startListening; reading it in stopListening before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var wifiMergerJob: Job

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Its connectedState flow is what startListening reacts to.
     */
    private val connectivityMonitor = NetworkMonitor(connectivityManager)

    /**
     * Both guards return silently, so nothing is saved without location permission or with smart
     * Wi-Fi off; the result arrives later in the callback, not to the caller.
     */
    @SuppressLint("MissingPermission")
    fun requestLocationForWifi(connectedWifi: WifiInfo) {
        if (LocationFetcher.lacksPermissions(context)) {
            BDUtils.logDebugDebug("TrustedWifiMerger", "No location permission, returning")
            return
        }

        if (!AppLockManager.getInstance().isSmartWifiEnabled) {
            BDUtils.logDebugDebug("TrustedWifiMerger", "Smart wifi is disabled, returning")
            return
        }

        LocationFetcher.fetchLocation(context, 3, object : LocationCallback {
            override fun onLocationError(errorMessage: String) {
                BDUtils.logDebugError("TrustedWifiMerger", "Location error: $errorMessage, not updating trusted wifi")
            }

            override fun onLocationResult(location: Location) {
                BDUtils.logDebugDebug("TrustedWifiMerger", "Location: $location")
                val currentSsid = normalizeSsid(connectedWifi.ssid)
                // Meters to the first stored entry with the same normalized SSID and saved
                // coordinates, or 0 when there is none; with no such entry the 0 passes the check
                // below and the network is added.
                val minDistanceToTrustedWifi : Int = TrustedWifiUtils.minDistanceToTrustedWifi(
                    currentSsid,
                    location
                )
                val dist = minDistanceToTrustedWifi.toInt()
                if (dist < 80) {
                    BDUtils.logDebugDebug("TrustedWifiMerger", "Location is close enough, updating trusted wifi")

                    // The entry keeps SSID and BSSID as WifiInfo reports them, plus its frequency
                    // and the fetched coordinates, so later distance checks for this SSID have a
                    // position to compare against.
                    AppLockManager.getInstance().addTrustedWifi(
                        TrustedWifi(
                            connectedWifi.ssid,
                            connectedWifi.bssid,
                            frequencyGhz = connectedWifi.frequency,
                            latitude = location.latitude,
                            longitude = location.longitude
                        )
                    )
                }
            }
        })
    }

    fun startListening() {
        BDUtils.logDebugDebug("TrustedWifiMerger", "Start listening for trusted wifi")

        // Each call starts a new scope on the Default dispatcher and keeps only the latest job in
        // wifiMergerJob.
        wifiMergerJob = CoroutineScope(Dispatchers.Default).launch {
            connectivityMonitor.connectedState.collect { isConnected ->
                BDUtils.logDebugDebug("TrustedWifiMerger", "Connected to wifi: $isConnected")
                // return@collect skips only this emission; collection goes on with the next
                // connectivity change.
                if (!isConnected) {
                    BDUtils.logDebugError("TrustedWifiMerger", "Is not connected to wifi, returning")
                    return@collect
                }

                val connectedWifiInfo = SharedUtils.getConnectedWifiInfo(context)
                if (connectedWifiInfo == null) {
                    BDUtils.logDebugError("TrustedWifiMerger", "Wifi info is null, returning")
                    return@collect
                }

                val currentSsid = normalizeSsid(connectedWifiInfo.ssid)
                BDUtils.logDebugDebug("TrustedWifiMerger", "Connected to wifi: $currentSsid")
                val currentBssid = connectedWifiInfo.bssid

                BDUtils.logDebugDebug("TrustedWifiMerger", "Connected to wifi: $currentSsid, $currentBssid")
                // Skips the placeholder Android reports when the SSID cannot be read; the !! below
                // needs a BSSID, and a null one throws inside the collecting coroutine.
                if (currentSsid != "<unknown ssid>") {
                    val shouldTrust: Boolean =
                        TrustedWifiUtils.shouldTrust(currentSsid, currentBssid!!)

                    if (shouldTrust) {
                        BDUtils.logDebugDebug("TrustedWifiMerger", "Wifi should be trusted, saving")
                        requestLocationForWifi(connectedWifiInfo)
                    }
                }
            }
        }
    }

    fun stopListening() {
        BDUtils.logDebugDebug("TrustedWifiMerger", "Stop listening for trusted wifi")
        wifiMergerJob.cancel()
    }
}
