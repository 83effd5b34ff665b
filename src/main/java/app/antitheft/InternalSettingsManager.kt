/*
 * Keeps the anti-theft SDK's saved state in one SharedPreferences store, moves older keys into it
 * on first use, and wraps the device-admin and Wi-Fi scan system services. Lazy fields create the
 * store, the DevicePolicyManager, the admin ComponentName and the listener queue on first access.
 * The init block then runs the migration, so the first touch of this object already reads
 * EvroVioProvider.context. Save methods write single keys with asynchronous apply(), and matching
 * getters read them back with fixed defaults. State listeners registered here are called in order
 * by notifyStateChanged.
 */
package app.antitheft

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log

import com.bd.android.shared.BDUtils
import com.bd.android.shared.SharedUtils
import com.bd.android.shared.permission.PermissionUtils
import com.lantavia.antitheft.sdk.DeviceAdminStatusReceiver
import com.lantavia.antitheft.sdk.commands.StateChangeReason
import com.lantavia.evrovio.sdk.core.EvroVioProvider

import app.diagnostics.SdkLogger

import java.util.concurrent.ConcurrentLinkedQueue

import kotlin.math.pow

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object InternalSettingsManager {
    var fileName: String? = null

    /**
     * Each Lazy builds its value on first read through the matching get... accessor below and
     * returns that same instance afterwards. Kotlin's default lazy mode is synchronized, so
     * concurrent first reads build only one instance.
     */
    private val sharedPreferences: Lazy<SharedPreferences> = lazy { getPreferencesStore() }
    private val devicePolicyManagerLazy: Lazy<DevicePolicyManager> = lazy { getDevicePolicyService() }
    private val adminComponent: Lazy<ComponentName> = lazy { buildAdminComponent() }
    private val listeners: Lazy<ConcurrentLinkedQueue<AntitheftManager.StateListener>> =
        lazy { createListenerQueue() }

    // Moves any values left in the legacy preferences file into the current store.
    init {
        // Runs after the property initializers above because it is declared after them, so
        // getPreferences() already works inside the migration.
        migrateLegacySettings()
    }

    fun buildAdminComponent(): ComponentName {
        return ComponentName(EvroVioProvider.context, DeviceAdminStatusReceiver::class.java)
    }

    fun getDevicePolicyService(): DevicePolicyManager {
        return EvroVioProvider.context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    fun getPreferencesStore(): SharedPreferences =
        EvroVioProvider.context.getSharedPreferences("BDAntitheftSDK_PREFERENCES", 0)

    fun createListenerQueue(): ConcurrentLinkedQueue<AntitheftManager.StateListener> {
        return ConcurrentLinkedQueue()
    }

    fun incrementFailedUnlockAttempts() {
        // Reads the stored count, which is 0 when absent, and writes it back one higher, e.g. 2
        // becomes 3.
        var attempts = failedUnlockAttempts
        attempts++
        val editor = getPreferences().edit()
        editor.putInt("FAILED_UNLOCK_ATTEMPTS", attempts)
        editor.apply()
    }

    fun notifyStateChanged(reason: StateChangeReason) {
        // ConcurrentLinkedQueue iteration is weakly consistent, so a listener that adds or removes
        // listeners while being notified does not raise ConcurrentModificationException. Listeners
        // are called in registration order.
        for (listener in getListeners()) {
            listener.onStateChanged(reason)
        }
    }

    fun addListener(listener: AntitheftManager.StateListener) {
        // Duplicates are found with equals(), so a listener registered twice is still notified
        // once.
        if (!getListeners().contains(listener)) {
            getListeners().add(listener)
        }
    }

    fun resetFailedUnlockAttempts() {
        val editor = getPreferences().edit()
        editor.putInt("FAILED_UNLOCK_ATTEMPTS", 0)
        editor.apply()
    }

    fun saveAlarmVolume(prevVolume: Int) {
        val editor = getPreferences().edit()
        editor.putInt("PREF_ALARM_VOLUME", prevVolume)
        editor.apply()
    }

    fun saveC2dmToken(token: String?, reason: String?) {
        val editor = getPreferences().edit()
        // A non-null token stores both token and reason. A null token with reason "unregistered"
        // drops the stored token. Any other null-token call only overwrites the reason and keeps
        // an earlier token.
        if (token != null) {
            editor.putString("PREF_BD_C2DM_TOKEN", token)
            editor.putString("PREF_BD_C2DM_REASON", reason)
        } else if (reason == "unregistered") {
            editor.remove("PREF_BD_C2DM_TOKEN")
            editor.putString("PREF_BD_C2DM_REASON", reason)
        } else {
            editor.putString("PREF_BD_C2DM_REASON", reason)
        }
        editor.apply()
    }

    fun saveLocateEnabled(enabled: Boolean) {
        val editor = getPreferences().edit()
        editor.putBoolean("PREF_AT_LOCATE_ENABLED", enabled)
        editor.apply()
    }

    fun saveLockEnabled(enabled: Boolean) {
        val editor = getPreferences().edit()
        editor.putBoolean("PREF_AT_LOCK_ENABLED", enabled)
        editor.apply()
    }

    fun saveUserCredentials(username: String?, token: String?, accountType: String?, deviceName: String?, clientName: String?) {
        val editor = getPreferences().edit()
        // The device name is not written to this store; it goes to SharedUtils after the editor is
        // applied.
        editor.putString("PREF_BD_USER_NAME", username)
        editor.putString("PREF_BD_USER_TOKEN", token)
        editor.putString("PREF_BD_ACCOUNT_TYPE", accountType)
        editor.putString("PREF_CLIENT_ID", clientName)
        editor.apply()
        SharedUtils.setDeviceName(deviceName)
    }

    fun migrateLegacySettings() {
        val preferencesStore = EvroVioProvider.context.getSharedPreferences("LANTAVIA_SETTINGS", 0)
        // Migration runs only when the legacy file still holds one of these keys, or when the
        // current store still has PREF_DEVICE_NAME. Every one of those keys is removed below, so a
        // later run returns at once.
        val hasLegacyFields = preferencesStore.contains("bd_account_type") || preferencesStore.contains(
            "bd_user_credential_enc") ||
                preferencesStore.contains("bd_user_credential") ||
                preferencesStore.contains("bd_user_name") ||
                preferencesStore.contains("bd_user_token") ||
                preferencesStore.contains("C2DM_TOKEN") ||
                preferencesStore.contains("DEVICE_ADMIN_ENABLED") ||
                preferencesStore.contains("DEVICE_LOCKED") ||
                preferencesStore.contains("PHONE_NAME") ||
                preferencesStore.contains("GEOLOCATE_ENABLED") ||
                preferencesStore.contains("LOCK_ENABLED") ||
                preferencesStore.contains("USER_LOGGED_IN") ||
                preferencesStore.contains("WIPE_ENABLED") ||
                getPreferences().contains("PREF_DEVICE_NAME")
        if (!hasLegacyFields) {
            return
        }

        // All values are read before the removal below, because apply() updates the in-memory map
        // at once and later reads would only see the defaults.
        val phoneName = preferencesStore.getString("PHONE_NAME", "") ?: ""
        val isLoggedIn = preferencesStore.getBoolean("USER_LOGGED_IN", false)
        val username = preferencesStore.getString("bd_user_name", "") ?: ""
        val token = preferencesStore.getString("bd_user_token", "") ?: ""
        val accountType = preferencesStore.getString("bd_account_type", "") ?: ""
        val c2dmToken = preferencesStore.getString("C2DM_TOKEN", "")
        val geolocateEnabled = preferencesStore.getBoolean("GEOLOCATE_ENABLED", false)
        val wipeEnabled = preferencesStore.getBoolean("WIPE_ENABLED", false)
        val lockEnabled = preferencesStore.getBoolean("LOCK_ENABLED", false)
        val deviceLocked = preferencesStore.getBoolean("DEVICE_LOCKED", false)
        // Legacy keys are removed whether or not the user was logged in, so a logged-out legacy
        // state is discarded rather than carried over.
        preferencesStore.edit().apply {
            remove("bd_user_credential")
            remove("bd_user_token")
            remove("bd_account_type")
            remove("bd_user_credential_enc")
            remove("bd_user_name")
            remove("USER_LOGGED_IN")
            remove("PHONE_NAME")
            remove("GEOLOCATE_ENABLED")
            remove("WIPE_ENABLED")
            remove("LOCK_ENABLED")
            remove("DEVICE_ADMIN_ENABLED")
            remove("DEVICE_LOCKED")
            remove("C2DM_TOKEN")
            apply()
        }
        // Only a logged-in legacy user has the feature flags, push token and credentials copied
        // into the current store.
        if (isLoggedIn) {
            saveLocateEnabled(geolocateEnabled)
            saveWipeEnabled(wipeEnabled)
            saveLockEnabled(lockEnabled)
            saveC2dmToken(c2dmToken, null)
            // clientId comes from the current store and defaults to "lantavia".
            saveUserCredentials(username, token, accountType, phoneName, clientId)
        }

        // A device name saved under the older key in the current store replaces the SharedUtils
        // value. When it is empty or absent, the current SharedUtils name is written back
        // unchanged, which keeps a phone name set by saveUserCredentials above.
        val oldPhoneName = getPreferences().getString(
            "PREF_DEVICE_NAME", "") ?: ""
        getPreferences().edit().apply {
            remove("PREF_DEVICE_NAME")
            apply()
        }
        SharedUtils.setDeviceName(if (oldPhoneName.isEmpty()) SharedUtils.getDeviceName() else oldPhoneName)
    }

    fun saveWipeEnabled(enabled: Boolean) {
        val editor = getPreferences().edit()
        editor.putBoolean("PREF_AT_WIPE_ENABLED", enabled)
        editor.apply()
    }

    fun saveSendLocationEvent(sendLocation: Boolean) {
        val editor = getPreferences().edit()
        editor.putBoolean("send_location_event", sendLocation)
        editor.apply()
    }

    fun saveSettings(settings: String) {
        val editor = getPreferences().edit()
        editor.putString("PREF_AT_SETTINGS", settings)
        editor.apply()
    }

    fun saveLastFailThreshold(threshold: Int) {
        val editor = getPreferences().edit()
        // -1 removes the key instead of storing it, so later reads find the key absent.
        if (threshold == -1) {
            editor.remove("last_fail_threshol")
        } else {
            editor.putInt("last_fail_threshol", threshold)
        }
        editor.apply()
    }

    fun saveLocationLastSync(timestamp: Long) {
        val editor = getPreferences().edit()
        editor.putLong("PREF_LOCATION_LAST_SYNC", timestamp)
        editor.apply()
    }

    fun saveLowBatteryLocation(location: String?) {
        val editor = getPreferences().edit()
        // A null location removes the key instead of storing null.
        if (location == null) {
            editor.remove("location_low_batery")
        } else {
            editor.putString("location_low_batery", location)
        }
        editor.apply()
    }

    /** The battery level at which the low-battery location could not be sent. */
    fun saveLowBatteryLevel(level: Int) {
        val editor = getPreferences().edit()
        editor.putInt("PREF_LOW_BATTERY_LEVEL", level)
        editor.apply()
    }

    fun savePushId(value: String?) {
        val editor = getPreferences().edit()
        editor.putString("PREF_PUSH_ID_AT", value)
        editor.apply()
    }

    fun removeListener(listener: AntitheftManager.StateListener) {
        getListeners().remove(listener)
    }

    fun rssiToDistance(rssi: Int): Double {
        // Log-distance model: result = 10^((-50 - rssi) / 25), with -50 as the level taken at
        // distance 1 and 2.5 as the path-loss exponent. Example: -50 gives 1.0, -75 gives 10^1 =
        // 10.0, and -100 gives 100.0, so a weaker signal gives a larger value.
        val DEFAULT_RSSI = -50.0
        val N = 2.5
        return 10.0.pow((DEFAULT_RSSI - rssi) / (10 * N))
    }

    fun clearSettings() {
        val editor = getPreferences().edit()
        editor.remove("PREF_AT_SETTINGS")
        editor.apply()
    }

    fun clearAllSettings() {
        // Listeners are dropped too, so callers must register again. Removing the three flags
        // makes isLockEnabled, isWipeEnabled and isLocateEnabled fall back to true. Credentials,
        // tokens and PREF_AT_SETTINGS stay.
        getListeners().clear()
        val editor = getPreferences().edit()
        editor.remove("PREF_AT_LOCK_ENABLED")
        editor.remove("PREF_AT_WIPE_ENABLED")
        editor.remove("PREF_AT_LOCATE_ENABLED")
        editor.remove("PREF_ANSWER_TO_NUMBER")
        editor.apply()
    }

    @Synchronized
    fun disableDeviceAdmin() {
        // Removal is skipped when the admin is inactive. Any exception from the removal is logged
        // with its stack trace and reported to Firebase, not rethrown.
        if (!getDevicePolicy().isAdminActive(getAdminComponent())) {
            return
        }
        try {
            getDevicePolicy().removeActiveAdmin(getAdminComponent())
        } catch (e: Exception) {
            SdkLogger.errorWithTag(
                "InternalSettingsManager", "InternalSettingsManager - disableDeviceAdmin - SecurityException : " + Log.getStackTraceString(
                    e
                )
            )
            BDUtils.logToFirebase("InternalSettingsManager - disableDeviceAdmin Exception")
            BDUtils.reportToFirebase(e)
        }
    }

    @Synchronized
    fun requestDeviceAdmin(activity: Activity) {
        // Opens the system screen where the user confirms activating this app's admin receiver.
        // startActivity does not return a result, so isAdminActive must be read later to learn the
        // outcome.
        var intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
        intent.putExtra(
            DevicePolicyManager.EXTRA_DEVICE_ADMIN,
            getAdminComponent()
        )
        intent.putExtra(
            DevicePolicyManager.EXTRA_ADD_EXPLANATION,
            activity.getString(ResourceIds.deviceAdminExplanation)
        )
        activity.startActivity(intent)
    }

    /**
     * Defaults to 1 when nothing was saved.
     */
    val alarmVolume: Int
        get() = getPreferences().getInt("PREF_ALARM_VOLUME", 1)

    val clientId: String
        get() {
            return getPreferences().getString("PREF_CLIENT_ID", "lantavia") ?: "lantavia"
        }

    val component: ComponentName
        get() {
            return getAdminComponent()
        }

    @get:Synchronized
    val isAdminActive: Boolean
        get() {
            return getDevicePolicy().isAdminActive(getAdminComponent())
        }

    val devicePolicyManager: DevicePolicyManager
        get() {
            return getDevicePolicy()
        }

    val failedUnlockAttempts: Int
        get() {
            return getPreferences().getInt("FAILED_UNLOCK_ATTEMPTS", 0)
        }

    val sendLocationEvent: Boolean
        get() {
            return getPreferences().getBoolean("send_location_event", false)
        }

    val settings: String
        get() {
            return getPreferences().getString("PREF_AT_SETTINGS", "") ?: ""
        }

    /**
     * The locate, lock and wipe getters default to true, so before any save, or after
     * clearAllSettings, these features count as enabled.
     */
    val isLocateEnabled: Boolean
        get() {
            return getPreferences().getBoolean("PREF_AT_LOCATE_ENABLED", true)
        }

    val isLockEnabled: Boolean
        get() {
            return getPreferences().getBoolean("PREF_AT_LOCK_ENABLED", true)
        }

    fun getAdminComponent(): ComponentName {
        return adminComponent.value
    }

    fun getDevicePolicy(): DevicePolicyManager {
        return devicePolicyManagerLazy.value
    }

    fun getPreferences(): SharedPreferences {
        return sharedPreferences.value
    }

    fun getListeners(): ConcurrentLinkedQueue<AntitheftManager.StateListener> {
        return listeners.value
    }

    @Synchronized
    fun getWifiScanJson(): JSONArray? {
        // Returns null when location permission is missing or the scan list throws
        // SecurityException. Otherwise it returns an array, possibly empty, so callers can tell no
        // access from nothing nearby.
        if (!PermissionUtils.hasLocationPermission(EvroVioProvider.context)) {
            return null
        }
        val wifiManager = EvroVioProvider.context.getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE) as WifiManager
        var scanResults: MutableList<ScanResult?>? = null
        try {
            scanResults = wifiManager.getScanResults()
        } catch (e: SecurityException) {
            SdkLogger.errorWithTag(
                "InternalSettingsManager",
                "SecurityException : " + e.message
            )
            return null
        }

        val jsonArray = JSONArray()

        if (scanResults != null) {
            for (result in scanResults) {
                try {
                    val distance = rssiToDistance(result!!.level)
                    // From API 33 the SSID comes from wifiSsid, with "" when that is null.
                    val ssid: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        result.wifiSsid?.toString() ?: ""
                    } else {
                        result.SSID
                    }
                    // Only networks with an estimated distance of at most 10 are added. Through
                    // rssiToDistance this means a level of -75 or stronger; -76 gives about 10.96
                    // and is skipped.
                    if (distance <= 10.0) {
                        SdkLogger.verboseWithTag(
                            "InternalSettingsManager",
                            "getWifisJSON distance from WiFi: $ssid =$distance -> will add to JSON"
                        )

                        // Control and other invisible characters become '?'. Then one double quote
                        // at the start and one at the end are stripped, e.g. "Home" in quotes
                        // becomes Home.
                        val ssidNoAbnormalChars = ssid!!.replace("\\p{C}".toRegex(), "?")
                        val ssidNoQuotes = ssidNoAbnormalChars.replace("^\"|\"$".toRegex(), "")
                        val jsonObject = JSONObject()
                        jsonObject.put("mac_address", result.BSSID)
                        jsonObject.put("signal_strength", result.level)
                        jsonObject.put("ssid", ssidNoQuotes)
                        jsonArray.put(jsonObject)
                    } else {
                        SdkLogger.verboseWithTag(
                            "InternalSettingsManager",
                            "getWifisJSON distance from WiFi: $ssid =$distance -> will not add to JSON"
                        )
                    }
                } catch (e: JSONException) {
                    // A JSON failure drops only the current network, and the loop goes on with the
                    // rest.
                    SdkLogger.errorWithTag(
                        "InternalSettingsManager",
                        "JSONException : " + Log.getStackTraceString(e)
                    )
                }
            }
        }
        return jsonArray
    }

    val isWipeEnabled: Boolean
        get() {
            return getPreferences().getBoolean("PREF_AT_WIPE_ENABLED", true)
        }
}
