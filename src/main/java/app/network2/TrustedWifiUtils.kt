/*
 * Decides which trusted Wi-Fi entries match a network: band mapping, proximity to stored
 * coordinates, removal matching on JSON entries, and the trust test for a newly seen BSSID. The
 * non-JSON helpers read AppLockManager.getInstance().trustedWifis on each call, so results follow
 * that list as it stands. TrustedWifiMerger calls shouldTrust first and minDistanceToTrustedWifi
 * once a location arrives.
 */
package app.network2

import android.location.Location
import android.util.Log
import com.bd.android.shared.BDUtils
import com.lantavia.applock.sdk.commands.WiFiBand
import antitheft2.AppLockManager
import org.json.JSONException
import org.json.JSONObject

object TrustedWifiUtils {
    private fun is24GHz(freqMhz: Int): Boolean = freqMhz in 2412..2484
    private fun is5GHz(freqMhz: Int): Boolean = freqMhz in 5160..5885
    private fun is6GHz(freqMhz: Int): Boolean = (freqMhz == 5935) || (freqMhz in 5955..7115)
    private fun is60GHz(freqMhz: Int): Boolean = freqMhz in 58320..70200

    /**
     * Ranges are tested in order and do not overlap; 5180 gives WIFI_BAND_5_GHZ, 5935 gives
     * WIFI_BAND_6_GHZ, and 2500 falls through to UNSPECIFIED.
     */
    fun bandForFrequency(frequency: Int): WiFiBand {
        if (is24GHz(frequency)) {
            return WiFiBand.WIFI_BAND_24_GHZ
        } else if (is5GHz(frequency)) {
            return WiFiBand.WIFI_BAND_5_GHZ
        } else if (is6GHz(frequency)) {
            return WiFiBand.WIFI_BAND_6_GHZ
        } else if (is60GHz(frequency)) {
            return WiFiBand.WIFI_BAND_60_GHZ
        }

        return WiFiBand.UNSPECIFIED;
    }

    /**
     * A missing or non-numeric latitude leaves both null; a bad longitude keeps the latitude and
     * leaves only the longitude null.
     */
    private fun parseLocation(obj: JSONObject): Pair<Double?, Double?> {
        var lat: Double? = null
        var lng: Double? = null
        try {
            lat = obj.getDouble("latitude")
            lng = obj.getDouble("longitude")
        } catch (ignored: JSONException) {
        }
        return Pair(lat, lng)
    }

    private const val MIN_DISTANCE_METERS = 80

    /**
     * Entries lacking either coordinate count as near; otherwise the distance must be under 80
     * meters, so 79.9 m matches and 80 m does not.
     */
    fun isNearLocation(locationToBeRemoved: Location, trustedWifiJsonObject: JSONObject) : Boolean {
        val location = Location("")
        val (lat, lng) = parseLocation(trustedWifiJsonObject)
        if (lat != null && lng != null) {
            location.latitude = lat
            location.longitude = lng
            val distance = locationToBeRemoved.distanceTo(location)
            return distance < MIN_DISTANCE_METERS
        }
        return true
    }

    /**
     * Matches on equal BSSID and SSID, on equal SSID with no location, or on equal SSID under
     * another BSSID when the entry is near; an entry lacking a bssid or ssid key throws
     * JSONException and yields false.
     */
    fun shouldRemoveTrustedWifi(bssidToBeRemoved: String, ssidToBeRemoved: String,
                                locationToBeRemoved: Location?, trustedWifiJsonObject: JSONObject) : Boolean {
        try {
            val bssid = trustedWifiJsonObject.getString("bssid")
            val ssid = trustedWifiJsonObject.getString("ssid")

            if (bssid == bssidToBeRemoved && ssid == ssidToBeRemoved) {
                return true
            }

            if (ssid == ssidToBeRemoved && locationToBeRemoved == null) {
                return true
            }

            if (bssid != bssidToBeRemoved && ssid == ssidToBeRemoved && locationToBeRemoved != null) {
                if (isNearLocation(locationToBeRemoved, trustedWifiJsonObject)) {
                    return true
                }
            }
        } catch (e: JSONException) {
            BDUtils.logDebugDebug(TrustedWifiUtils::class.java.simpleName, Log.getStackTraceString(e))
        }
        return false

    }

    // A network is trusted when its SSID is already trusted but its BSSID is not yet known
    fun shouldTrust(currentSsid: String, currentBssid: String) : Boolean {
        val trustedWifiMap = getBssidSsidMap()

        BDUtils.logDebugDebug("TrustedWifiUtils", "Trusted wifi map: $trustedWifiMap")
        // With {"aa:bb" to "Home"}, SSID "Home" with BSSID "cc:dd" gives true, while BSSID "aa:bb"
        // or SSID "Office" gives false.
        val containsBssidNot = currentBssid !in trustedWifiMap.keys
        val containsSsid = currentSsid in trustedWifiMap.values
        val shouldTrust = containsBssidNot && containsSsid
        BDUtils.logDebugDebug("TrustedWifiUtils", "containsBssidNot: $containsBssidNot containsSsid: $containsSsid shouldTrust: $shouldTrust")
        return shouldTrust
    }

    /**
     * Returns 0 for a null location or when no entry shares the SSID with both coordinates;
     * otherwise the truncated meters to the first such entry in list order.
     */
    fun minDistanceToTrustedWifi(currentSsid: String, currentLocation: Location?): Int {
        if (currentLocation == null) {
            return 0
        }

        val distances = AppLockManager.getInstance().trustedWifis.mapNotNull { trustedWifi ->
            val ssid = trustedWifi.ssid
            val lat = trustedWifi.latitude ?: return@mapNotNull null
            val lng = trustedWifi.longitude ?: return@mapNotNull null

            if (currentSsid != ssid) {
                return@mapNotNull null
            }

            Location(null as String?).apply {
                latitude = lat
                longitude = lng
            }.let {
                currentLocation.distanceTo(it).toInt()
            }
        }

        return distances.firstOrNull() ?: 0
    }

    /**
     * Entries missing SSID or BSSID are dropped; when two share a BSSID the later one overwrites
     * the earlier.
     */
    fun getBssidSsidMap(): Map<String, String> {
        return AppLockManager.getInstance().trustedWifis.mapNotNull { trustedWifi ->
            val ssid = trustedWifi.ssid ?: return@mapNotNull null
            val bssid = trustedWifi.bssid ?: return@mapNotNull null

            bssid to ssid
        }.associateTo(HashMap()) { it.first to it.second }
    }
}
