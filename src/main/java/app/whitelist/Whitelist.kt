package app.whitelist

import android.content.Context
import app.context.AppContext

/**
 * Packages the user excepted from behavioural alerts (the app-anomaly exceptions). AlertFilter and
 * AppStateReport read it; PackageEventMonitor drops a package once it is uninstalled.
 */
class Whitelist private constructor(context: AppContext) {
    private val prefs = context.getPreferences("LAMBADA_WHITELIST")

    @Synchronized
    fun getPackages(): List<String> = prefs.getStringSet(KEY_PACKAGES, null)?.toList().orEmpty()

    fun isWhitelisted(packageName: String?): Boolean =
        packageName != null && prefs.getStringSet(KEY_PACKAGES, null)?.contains(packageName) == true

    @Synchronized
    fun addPackage(packageName: String) {
        val packages = getPackages().toMutableSet()
        if (packages.add(packageName)) {
            prefs.edit().putStringSet(KEY_PACKAGES, packages).apply()
        }
    }

    @Synchronized
    fun removePackage(packageName: String) {
        val packages = getPackages().toMutableSet()
        if (packages.remove(packageName)) {
            prefs.edit().putStringSet(KEY_PACKAGES, packages).apply()
        }
    }

    @Synchronized
    fun clear() {
        prefs.edit().remove(KEY_PACKAGES).apply()
    }

    companion object {
        private const val KEY_PACKAGES = "PACKAGES"

        @Volatile
        private var instance: Whitelist? = null

        @JvmStatic
        fun getInstance(context: Context): Whitelist =
            instance ?: synchronized(this) {
                instance ?: Whitelist(AppContext.getInstance(context)).also { instance = it }
            }
    }
}
