package app.context

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.telephony.TelephonyManager
import android.util.Pair
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import app.core.Environment2
import com.bd.android.shared.CrashReporter
import com.bd.android.shared.NotInitializedException
import com.lantavia.lambada.shared.context.DeviceLanguageManager
import java.util.concurrent.ConcurrentHashMap

/**
 * The process-wide context of the app: a ContextWrapper over the application context, with
 * shortcuts for preferences, system services and receiver registration.
 *
 * Created by the first getInstance(context) call (Bootstrap.start makes it); requireInstance()
 * returns it afterwards.
 */
class AppContext private constructor(base: Context) : ContextWrapper(base) {

    private val preferences = ConcurrentHashMap<String, SafePreferences>()

    private val lazyLanguageManager: DeviceLanguageManager by lazy { DeviceLanguageManager(this) }

    /** The private preferences file name, wrapped so a wrongly typed value reads as the default. */
    fun getPreferences(name: String): SafePreferences =
        preferences.getOrPut(name) { SafePreferences(getSharedPreferences(name, Context.MODE_PRIVATE)) }

    fun getActivityManager(): ActivityManager = service(ActivityManager::class.java)

    fun getTelephonyManager(): TelephonyManager = service(TelephonyManager::class.java)

    /** Same as getTelephonyManager(). */
    fun getTelephonyManagerService(): TelephonyManager = getTelephonyManager()

    fun getConnectivityManager(): ConnectivityManager = service(ConnectivityManager::class.java)

    fun getAppOpsManager(): AppOpsManager = service(AppOpsManager::class.java)

    fun getUsageStatsManager(): UsageStatsManager = service(UsageStatsManager::class.java)

    fun getCameraManager(): CameraManager = service(CameraManager::class.java)

    fun getKeyguardManager(): KeyguardManager = service(KeyguardManager::class.java)

    /** The AccessibilityManager; throws IllegalStateException when the device has none. */
    fun requireAccessibilityManager(): AccessibilityManager =
        service(AccessibilityManager::class.java)

    /** The package's info, or null when it is not installed. */
    fun getPackageInfo(packageName: String): PackageInfo? =
        try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

    /** Logs the error and reports it to the app's crash reporter (CrashReporter). */
    fun reportError(error: Throwable) {
        CrashReporter.getInstance().report(error)
    }

    private fun <T> service(type: Class<T>): T =
        getSystemService(type) ?: throw IllegalStateException("No system service ${type.simpleName}")

    /** The device language code, e.g. "en", kept current by the language manager. */
    fun getLanguage(): String = lazyLanguageManager.getLanguage2()

    fun getLanguageManager(): DeviceLanguageManager = lazyLanguageManager

    /** The process-wide Environment2; throws until Environment2.initialize has run. */
    fun getSessionState(): Environment2 = Environment2.requireInstance()

    /** Screen width and height in pixels (current window bounds), or null when unknown. */
    fun getScreenSize(): Pair<Int, Int>? {
        val windowManager = getSystemService(WindowManager::class.java) ?: return null
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = windowManager.maximumWindowMetrics.bounds
            Pair(bounds.width(), bounds.height())
        } else {
            val metrics = resources.displayMetrics
            Pair(metrics.widthPixels, metrics.heightPixels)
        }
    }

    fun getDensityDpi(): Int = resources.displayMetrics.densityDpi

    /** Registers a receiver that only this app and the system can reach. */
    fun registerCompatReceiver(receiver: BroadcastReceiver, filter: IntentFilter): Intent? =
        registerCompatReceiverWithPermissionFlags(receiver, filter, null, null, false)

    /** Like registerCompatReceiver, with a sender permission and a handler thread (both optional). */
    fun registerCompatReceiverWithPermission(
        receiver: BroadcastReceiver, filter: IntentFilter, permission: String?, handler: Handler?
    ): Intent? = registerCompatReceiverWithPermissionFlags(receiver, filter, permission, handler, false)

    /**
     * Registers receiver; exported lets other apps send to it (RECEIVER_EXPORTED), otherwise only
     * this app and the system (RECEIVER_NOT_EXPORTED). Before Android 13 the flag does not exist.
     */
    fun registerCompatReceiverWithPermissionFlags(
        receiver: BroadcastReceiver, filter: IntentFilter, permission: String?, handler: Handler?, exported: Boolean
    ): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val flags = if (exported) Context.RECEIVER_EXPORTED else Context.RECEIVER_NOT_EXPORTED
            registerReceiver(receiver, filter, permission, handler, flags)
        } else {
            registerReceiver(receiver, filter, permission, handler)
        }

    companion object {
        @Volatile
        private var instance: AppContext? = null

        /** Returns the AppContext, creating it over context's application context on the first call. */
        @JvmStatic
        fun getInstance(context: Context): AppContext =
            instance ?: synchronized(this) {
                instance ?: AppContext(context.applicationContext ?: context).also { instance = it }
            }

        /** The AppContext; same as requireInstance(). */
        @JvmStatic
        fun getInstance(): AppContext = requireInstance()

        /** The AppContext; throws NotInitializedException until getInstance(context) has run. */
        @JvmStatic
        fun requireInstance(): AppContext =
            instance ?: throw NotInitializedException("AppContext not initialized: call Bootstrap.start(context) first")
    }
}
