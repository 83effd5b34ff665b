package com.bd.android.shared

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import com.bd.android.shared.crash.ICrashReporter
import com.lantavia.evrovio.sdk.core.EvroVioProvider

/**
 * Shared helpers: the configured crash reporter, package and network facts, and the app-lock
 * PIN, password-sync flag and device name. The last three live in the private preferences file
 * PREFS_NAME of the SDK context (EvroVioProvider.context, set when the SDK starts).
 */
object SharedUtils {
    private const val PREFS_NAME = "com.bd.android.shared.SharedUtils"
    private const val KEY_PIN_HASH = "app_pin_sha256"
    private const val KEY_PIN_LENGTH = "app_pin_length"
    private const val KEY_PASSWORD_SYNC = "app_password_synced"
    private const val KEY_DEVICE_NAME = "device_name"
    private const val KEY_APP_VERSION_CODE = "app_version_code"

    private fun prefs(context: Context = EvroVioProvider.context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The crash reporter the host set on EvroVioConfig, or null when none is configured. */
    @JvmStatic
    fun getCrashReporter(): ICrashReporter? = EvroVioProvider.config?.crashReporter

    /** True for HTTP 2xx. */
    @JvmStatic
    fun isHttpCodeSuccess(httpCode: Int): Boolean = httpCode in 200..299

    @JvmStatic
    fun isAppInstalled(context: Context, packageName: String?): Boolean {
        packageName ?: return false
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /** True when packageName is a system app (preinstalled, or an update of one). */
    @JvmStatic
    fun isSystemApp(context: Context, packageName: String?): Boolean {
        packageName ?: return false
        return try {
            val flags = context.packageManager.getApplicationInfo(packageName, 0).flags
            flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /** The app's label, or packageName itself when it is not installed. */
    @JvmStatic
    fun getAppNameFromPackage(context: Context, packageName: String): String {
        val pm = context.packageManager
        return try {
            pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            packageName
        }
    }

    /**
     * Installed apps. launchableOnly keeps apps with a launcher activity; excludeOwnApp drops this
     * app. Sorted by package name.
     */
    @JvmStatic
    fun getInstalledApps(context: Context, launchableOnly: Boolean, excludeOwnApp: Boolean): List<ApplicationInfo> {
        val pm = context.packageManager
        val apps: Collection<ApplicationInfo> = if (launchableOnly) {
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            pm.queryIntentActivities(launcher, 0)
                .map { it.activityInfo.applicationInfo }
                .associateBy { it.packageName }.values
        } else {
            pm.getInstalledApplications(0)
        }
        return apps.filter { !excludeOwnApp || it.packageName != context.packageName }
            .sortedBy { it.packageName }
    }

    /** Info about the Wi-Fi network the device is connected to, or null when not on Wi-Fi. */
    @JvmStatic
    fun getConnectedWifiInfo(context: Context): WifiInfo? {
        if (!isInternetOnThroughWIFI(context)) return null
        val wifiManager = context.applicationContext.getSystemService(WifiManager::class.java) ?: return null
        @Suppress("DEPRECATION")
        return wifiManager.connectionInfo?.takeIf { it.networkId != -1 }
    }

    /** True when the active network is Wi-Fi with internet capability. */
    @JvmStatic
    fun isInternetOnThroughWIFI(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** Shows a plain toast (long or short) on the main thread; customLayout is not supported and ignored. */
    @JvmStatic
    fun makeToast(context: Context, text: String?, longDuration: Boolean, @Suppress("UNUSED_PARAMETER") customLayout: Boolean) {
        val show = Runnable {
            Toast.makeText(context.applicationContext, text ?: "",
                if (longDuration) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        }
        if (Looper.myLooper() == Looper.getMainLooper()) show.run() else Handler(Looper.getMainLooper()).post(show)
    }

    /** Brings the home screen to the front. */
    @JvmStatic
    fun goHome(context: Context) {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(home)
    }

    /**
     * The version code this app had when this was last called (-1 the first time), then records
     * the running one. So after an update it returns the version that was updated from.
     */
    @JvmStatic
    fun getPreviousAppVersionCode(context: Context): Int {
        val prefs = prefs(context)
        val previous = prefs.getInt(KEY_APP_VERSION_CODE, -1)
        prefs.edit().putInt(KEY_APP_VERSION_CODE, BDUtils.getRunningAppVersionCode(context)).apply()
        return previous
    }

    // ---- app-lock PIN (stored as a SHA-256 hash plus its length) ----

    @JvmStatic
    fun isApplicationPINSaved(): Boolean = prefs().contains(KEY_PIN_HASH)

    /** Saves a new PIN; it is no longer in sync with the server until setPasswordSync(true). */
    @JvmStatic
    fun setApplicationPIN(pin: String) {
        prefs().edit()
            .putString(KEY_PIN_HASH, BDHashing.make_hash("SHA-256", pin, false))
            .putInt(KEY_PIN_LENGTH, pin.length)
            .putBoolean(KEY_PASSWORD_SYNC, false)
            .apply()
    }

    @JvmStatic
    fun passwordMatches(pin: String?): Boolean {
        val saved = prefs().getString(KEY_PIN_HASH, null) ?: return false
        return pin != null && saved == BDHashing.make_hash("SHA-256", pin, false)
    }

    /** Length of the saved PIN, 0 when none is saved. */
    @JvmStatic
    fun getPassLen(): Int = prefs().getInt(KEY_PIN_LENGTH, 0)

    /** Whether the saved PIN has been sent to the server. */
    @JvmStatic
    fun getPasswordSync(): Boolean = prefs().getBoolean(KEY_PASSWORD_SYNC, false)

    @JvmStatic
    fun setPasswordSync(synced: Boolean) {
        prefs().edit().putBoolean(KEY_PASSWORD_SYNC, synced).apply()
    }

    /**
     * Sends the app PIN to the account (connect/app_mgmt, "set_app_password") on a background
     * thread, and marks it synced once the server accepts it.
     */
    @JvmStatic
    fun sendAppPasswordAsync(@Suppress("UNUSED_PARAMETER") context: Context, pin: String, appId: String, pdi: org.json.JSONObject?) {
        Thread {
            val params = org.json.JSONObject().put("app_id", appId).put("password", pin)
            val response = com.bd.android.shared.cloudcom.BdMelnoRex()
                .request("connect/app_mgmt", "set_app_password", params, pdi)
            if (response != null && isHttpCodeSuccess(response.httpResponseCode) && response.getResultResponse() != null) {
                setPasswordSync(true)
            }
        }.start()
    }

    // ---- device name ----

    /** The saved device name, or the system device name, or "<manufacturer> <model>". */
    @JvmStatic
    fun getDeviceName(): String {
        prefs().getString(KEY_DEVICE_NAME, null)?.takeIf { it.isNotEmpty() }?.let { return it }
        val systemName = Settings.Global.getString(EvroVioProvider.context.contentResolver, Settings.Global.DEVICE_NAME)
        if (!systemName.isNullOrEmpty()) return systemName
        val model = Build.MODEL ?: ""
        return if (model.startsWith(Build.MANUFACTURER ?: "")) model else "${Build.MANUFACTURER} $model"
    }

    /** Saves the device name; null or empty removes it. */
    @JvmStatic
    fun setDeviceName(name: String?) {
        val editor = prefs().edit()
        if (name.isNullOrEmpty()) editor.remove(KEY_DEVICE_NAME) else editor.putString(KEY_DEVICE_NAME, name)
        editor.apply()
    }

    /** Forgets the account-bound app-lock data: the PIN, its sync flag and the device name. */
    @JvmStatic
    fun performActionsAfterLogout(context: Context) {
        prefs(context).edit()
            .remove(KEY_PIN_HASH)
            .remove(KEY_PIN_LENGTH)
            .remove(KEY_PASSWORD_SYNC)
            .remove(KEY_DEVICE_NAME)
            .apply()
    }
}
