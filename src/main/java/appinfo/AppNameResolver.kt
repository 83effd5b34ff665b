/*
 * Maps a network uid to a package name and a readable app label. One process-wide instance,
 * obtained through getInstance, captures the installed package list once when it is constructed.
 * getAppData normalises the uid, asks PackageManager which packages share it, and takes the first.
 * resolveAppName then finds the label by scanning that captured list, falling back to a direct
 * label lookup. Uids with no package are looked up through UidInfo instead.
 */
package appinfo

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import app.diagnostics.SdkLogger
import webfilter.UidInfo
import webfilter.VpnNetworkHelper

class AppNameResolver private constructor(private val context: Context) {

    /**
     * This list is never refreshed. Apps installed later are missing from findPackageByUid and
     * depend on the direct-lookup fallback.
     */
    private val packageInfos: List<PackageInfo>

    init {
        packageInfos = getInstalledPackages()
    }

    fun getAppData(_uid: Int, context: Context): AppData {
        // Strips the per-user offset, for example 1010123 % 100000 = 10123. In Kotlin, -1 % 100000
        // stays -1, so -1 still reaches the "unamed" branch.
        val uid = _uid % 100000

        if (uid != -1) {
            val packages = getPackagesForUid2(context, uid)

            // A null or empty package array both lead to the UidInfo branch.
            if (packages?.isNullOrEmpty() == false) {
                // Several packages can share one uid; only the first is used.
                val packageName = packages[0]
                val appName = resolveAppName(uid, packageName)
                return AppData(packageName, appName)
            } else {
                val uidInfo = UidInfo.fromUid(uid)
                SdkLogger.info("App name for the uid: " + uid + ", AndroidUid: "+uidInfo.uid + ", fileName: " + uidInfo.name)
                // When UidInfo reports uid -1, its name is ignored and "unamed" is used.
                val appName = if(uidInfo.uid != -1) uidInfo.name else "unamed"
                return AppData("", appName)
            }

        } else {
            val appName = "unamed"
            return AppData("", appName)

        }
    }

    private fun getInstalledPackages(): List<PackageInfo> {
        // API 33 and later require the flags-object overload; older versions take the int flag.
        return if (VpnNetworkHelper.isAndroid13OrLater()) {
            context.packageManager
                ?.getInstalledPackages(PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA.toLong())) as List<PackageInfo>
        } else {
            context.packageManager
                ?.getInstalledPackages(PackageManager.GET_META_DATA) as List<PackageInfo>
        }
    }

    private fun findPackageByUid(uid: Int): Pair<String, String>? {
        for (info in packageInfos) {
            // Each snapshot entry triggers a fresh PackageManager query. Packages removed since
            // the snapshot come back null and are skipped.
            val ai = getApplicationInfo2(info.packageName) ?: continue
            if (ai.uid == uid) {
                return Pair(info.packageName, "${info.applicationInfo?.loadLabel(context.packageManager)}")
            }
        }
        return null
    }

    /**
     * Returns null, after logging a warning, when the package is not installed.
     */
    fun getApplicationInfo2(packageName: String): ApplicationInfo? =
        try {
            if (VpnNetworkHelper.isAndroid13OrLater()) {
                context.packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                )
            } else {
                context.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            SdkLogger.warn("ApplicationInfo is not available for package name: $packageName")
            null
        }

    /**
     * This uses the context passed in, not the one stored at construction.
     */
    fun getPackagesForUid2(context: Context, uid: Int): Array<String>? {
        return try {
            context.packageManager.getPackagesForUid(uid)
        } catch (ex: PackageManager.NameNotFoundException) {
            SdkLogger.debug("getPackageInfoForUid Package Not Found - ${ex.message}")
            null
        }
    }

    private fun resolveAppName(uid: Int, packageName: String): String {
        val appUidPair = findPackageByUid(uid)
        val appName = appUidPair?.second
        // A null or empty label from the scan falls back to getApplicationLabel for the given
        // package.
        if (appName.isNullOrEmpty()) {
            val applicationInfo = getApplicationInfo2(packageName)
            return applicationInfo?.let {
                SdkLogger.info(
                    "app, $appName, in PackageManager's list not tracked by FirewallManager"
                )
                // If that package cannot be found either, the result is an empty string.
                applicationInfo?.let { context.packageManager.getApplicationLabel(it).toString() }
                    ?: ""
            }?:""
        }
        return appName
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: AppNameResolver? = null

        /**
         * Double-checked creation: the first caller's context is kept for good, and contexts
         * passed later are ignored.
         */
        fun getInstance(context: Context): AppNameResolver {
            return instance ?: synchronized(this) {
                instance ?: AppNameResolver(context).also { instance = it }
            }
        }
    }


}
