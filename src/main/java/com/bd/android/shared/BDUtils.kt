package com.bd.android.shared

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bd.android.shared.crash.ICrashReporter
import org.json.JSONObject
import java.io.File
import java.net.NetworkInterface
import java.util.Locale

/** Logging switches and device/app facts shared by the SDK modules. */
object BDUtils {
    /**
     * Debug build switch: debug, info and verbose lines go to Logcat while this or verbose logging
     * is on. A plain static field, because SdkLogger clears it through reflection.
     */
    @JvmField
    var DEBUG = false

    @Volatile
    private var verboseLogging = false

    @JvmStatic
    fun setVerboseLogging(enabled: Boolean) {
        verboseLogging = enabled
    }

    @JvmStatic
    fun isVerboseLoggingEnabled(): Boolean = verboseLogging

    private fun debugOutputOn() = DEBUG || verboseLogging

    @JvmStatic
    fun logDebugDebug(tag: String?, message: String?) {
        if (debugOutputOn()) logToLogcat(Log.DEBUG, tag, message)
    }

    @JvmStatic
    fun logDebugInfo(tag: String?, message: String?) {
        if (debugOutputOn()) logToLogcat(Log.INFO, tag, message)
    }

    @JvmStatic
    fun logDebugVerbose(tag: String?, message: String?) {
        if (debugOutputOn()) logToLogcat(Log.VERBOSE, tag, message)
    }

    /** Errors are always written. */
    @JvmStatic
    fun logDebugError(tag: String?, message: String?) = logToLogcat(Log.ERROR, tag, message)

    /** Writes one Logcat line at level (Log.DEBUG, Log.ERROR ...); null tag or message are printed as "null". */
    @JvmStatic
    fun logToLogcat(level: Int, tag: String?, message: String?) {
        Log.println(level, tag ?: "BDUtils", message ?: "null")
    }

    /** A breadcrumb for the configured crash reporter (SharedUtils.getCrashReporter()). */
    @JvmStatic
    fun logToFirebase(message: String?) = logToFirebase(SharedUtils.getCrashReporter(), message)

    /** A breadcrumb for reporter; also written to Logcat while debug output is on. */
    @JvmStatic
    fun logToFirebase(reporter: ICrashReporter?, message: String?) {
        logDebugDebug("CrashReporter", message)
        if (message != null) reporter?.log(message)
    }

    /** Reports a non-fatal throwable to the configured crash reporter. */
    @JvmStatic
    fun reportToFirebase(throwable: Throwable) = reportToFirebase(SharedUtils.getCrashReporter(), throwable)

    @JvmStatic
    fun reportToFirebase(reporter: ICrashReporter?, throwable: Throwable) {
        Log.e("CrashReporter", "Non-fatal: $throwable", throwable)
        reporter?.report(throwable)
    }

    /** True when there is an active network with internet capability. */
    @JvmStatic
    fun isInternetOn(context: Context?): Boolean {
        val cm = context?.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** Settings.Secure.ANDROID_ID, or null when the platform gives none. */
    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getAndroidID(context: Context?): String? {
        context ?: return null
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotEmpty() }
    }

    /** MD5 (hex) of the ANDROID_ID, upper-case when upperCase is true; "" when there is no id. */
    @JvmStatic
    fun getDeviceIDmd5(context: Context?, upperCase: Boolean): String = optDeviceIdMd5(context, upperCase) ?: ""

    /** Like getDeviceIDmd5, but null when the device has no ANDROID_ID. */
    @JvmStatic
    fun optDeviceIdMd5(context: Context?, upperCase: Boolean): String? {
        val androidId = getAndroidID(context) ?: return null
        return BDHashing.make_hash("MD5", androidId, upperCase).takeIf { it.isNotEmpty() }
    }

    /**
     * The Wi-Fi MAC address ("aa:bb:..."), or null. Android 6+ hides it from apps, so this is
     * usually null.
     */
    @JvmStatic
    fun getDeviceMacAddress(@Suppress("UNUSED_PARAMETER") context: Context?): String? {
        return try {
            val wlan = NetworkInterface.getNetworkInterfaces()?.toList()
                ?.firstOrNull { it.name.equals("wlan0", ignoreCase = true) } ?: return null
            val mac = wlan.hardwareAddress ?: return null
            mac.joinToString(":") { String.format("%02x", it) }
                .takeIf { it.isNotEmpty() && it != "02:00:00:00:00:00" }
        } catch (e: Exception) {
            null
        }
    }

    /** The IMEI, or null when the app may not read it (always the case for normal apps on Android 10+). */
    @SuppressLint("HardwareIds", "MissingPermission")
    @JvmStatic
    fun getIMEI(context: Context?): String? {
        val tm = context?.getSystemService(TelephonyManager::class.java) ?: return null
        return try {
            tm.imei?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        }
    }

    /** "tv", "tablet" or "phone", from the UI mode and the smallest screen width (600 dp and up is a tablet). */
    @JvmStatic
    fun getDeviceType(context: Context?): String {
        val config = context?.resources?.configuration ?: return "phone"
        return when {
            config.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION -> "tv"
            config.smallestScreenWidthDp >= 600 -> "tablet"
            else -> "phone"
        }
    }

    /** The package that installed packageName (e.g. "com.android.vending"), or null if unknown. */
    @JvmStatic
    fun getInstallSource(context: Context?, packageName: String?): String? {
        val pm = context?.packageManager ?: return null
        packageName ?: return null
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pm.getInstallSourceInfo(packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                pm.getInstallerPackageName(packageName)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The device locale: "en_US" style, or the BCP 47 tag ("en-US") when languageTag is true.
     * Falls back to English when the default locale is empty.
     */
    @JvmStatic
    fun getNonNullLocaleDevice(languageTag: Boolean): String {
        val locale = Locale.getDefault().takeIf { it.language.isNotEmpty() } ?: Locale.US
        return if (languageTag) locale.toLanguageTag() else locale.toString()
    }

    /** versionName of this app, or "" when unknown. */
    @JvmStatic
    fun getRunningAppVersionName(context: Context?): String {
        context ?: return ""
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    /** versionCode of this app, or -1. */
    @JvmStatic
    fun getRunningAppVersionCode(context: Context?): Int {
        context ?: return -1
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt()
            else @Suppress("DEPRECATION") info.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            -1
        }
    }

    @JvmStatic
    fun getSDKversion(): Int = Build.VERSION.SDK_INT

    @JvmStatic
    fun isDeveloperOptionsEnabled(context: Context?): Boolean {
        context ?: return false
        return Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0
    }

    /** Heuristic from the build properties of the common emulators. */
    @JvmStatic
    fun isEmulator(): Boolean {
        val fingerprint = Build.FINGERPRINT ?: ""
        val model = Build.MODEL ?: ""
        val product = Build.PRODUCT ?: ""
        return fingerprint.startsWith("generic") || fingerprint.startsWith("unknown") ||
            fingerprint.contains("emulator") || model.contains("Emulator") ||
            model.contains("Android SDK built for") || product.contains("sdk_gphone") ||
            product.contains("emulator") || product.contains("simulator") ||
            Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu" ||
            (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
    }

    /** Heuristic: a test-keys build or an su binary in one of the usual places. */
    @JvmStatic
    fun isRooted(): Boolean {
        if (Build.TAGS?.contains("test-keys") == true) return true
        val suPaths = arrayOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/su/bin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/system/app/Superuser.apk"
        )
        return suPaths.any { File(it).exists() }
    }

    /**
     * The app id a push is addressed to: "app_id" of the "connect_target" in the push's
     * "app_fields" JSON (the only entries a push carries are app_fields and user_fields), or null
     * when the push names none.
     */
    @JvmStatic
    fun getTargetAppId(data: Bundle?): String? {
        val appFields = data?.getString("app_fields") ?: return null
        return try {
            JSONObject(appFields).optJSONObject("connect_target")?.optString("app_id")?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            logDebugError("BDUtils", "getTargetAppId: bad app_fields: $e")
            null
        }
    }

    /** Announces permission state changes inside the app. */
    object Permissions {
        const val ACTION_PERMISSION_EVENT = "com.bd.android.shared.PERMISSION_EVENT"
        const val EXTRA_PERMISSION = "permission"
        const val EXTRA_GRANTED = "granted"

        /**
         * Sends the local broadcast ACTION_PERMISSION_EVENT with the permission, whether it is
         * granted, and any extras.
         */
        @JvmStatic
        fun broadcastEvent(context: Context, permission: String, granted: Boolean, extras: Bundle?) {
            val intent = Intent(ACTION_PERMISSION_EVENT).apply {
                extras?.let { putExtras(it) }
                putExtra(EXTRA_PERMISSION, permission)
                putExtra(EXTRA_GRANTED, granted)
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }
}
