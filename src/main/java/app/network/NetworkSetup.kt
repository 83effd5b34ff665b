package app.network

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import app.cloud.service.SharedMelnoRex
import cloud.altaria.JwtKey
import cloud.altaria.JwtToken
import jwt.JwtSignatureValidator
import logging.LogLevel
import okhttp3.Dns
import okhttp3.OkHttpClient
import settings3.PreferenceStore
import settings3.SharedPreferencesStore
import java.net.InetAddress
import java.util.concurrent.TimeUnit

object NetworkSetup {

    /**
     * Builds the user-agent string from the package name and app version (or a default version),
     * the Android version, and the device model along with its build ID.
     *
     * @param context The context used to access package information.
     * @return The user-agent string.
     */
    fun getUserAgent(context: Context): String {
        val pkgName: String = context.packageName
        var version: String? = "1.0_default_version"

        // Try to get the package version
        try {
            // If the package is not found, the default version string is kept.
            version = context.packageManager.getPackageInfo(pkgName, 0).versionName
        } catch (nameNotFoundException: PackageManager.NameNotFoundException) {
            // Ignore
        }

        // The capacity is only an initial hint that leaves out the package name and version; the
        // builder grows as needed. Example: "pkg/1.2 (Android 13;Model/ID)".
        val sb = StringBuilder(Build.VERSION.RELEASE.length + Build.MODEL.length + Build.ID.length + 12)

        sb.append(pkgName).append('/').append(version)
        sb.append(" (")
        sb.append("Android ").append(Build.VERSION.RELEASE)
        sb.append(';')
        sb.append(Build.MODEL).append('/').append(Build.ID)
        sb.append(')')

        return sb.toString()
    }

    // The default log level.
    val defaultLogLevel = LogLevel.DEFAULT
    fun getSharedStorage(): PreferenceStore {
        return SharedPreferencesStore.getInstance()
    }

    /**
     * Uses the same factory call as getSharedStorage.
     */
    fun getCachedStorage(): PreferenceStore = SharedPreferencesStore.getInstance()

    fun removeKey(container: PreferenceStore, key: String) {
        container.remove(key)
    }

    /**
     * Shared storage is initialised before the server refresh runs.
     */
    fun initialize(context: Context, clientId: String) {
        SharedPreferencesStore.getInstance().init(context)
        SharedMelnoRex.configure(clientId, getUserAgent(context))
    }

    /**
     * Creates a new OkHttp client.
     * @return A new HTTP client instance.
     */
    fun createHttpClient(): OkHttpClient {
        return OkHttpClient.Builder().apply { configureEngineConfig(this) }.build()
    }

    private fun configureEngineConfig(config: OkHttpClient.Builder) {
        // Hostname lookup goes through resolveHosts for every request.
        config.dns(object : Dns {
            override fun lookup(hostname: String): List<InetAddress> = resolveHosts(hostname)
        })

        config.connectTimeout(5, TimeUnit.SECONDS)
        config.readTimeout(30L, TimeUnit.SECONDS)

        // Follow redirects
        config.followRedirects(true)
    }

    private fun resolveHosts(hostname: String): List<InetAddress> {
        // Returns every resolved address, not just the first. Throws UnknownHostException when
        // nothing resolves.
        val allByName = InetAddress.getAllByName(hostname)
        return allByName.toList()
    }

    /**
     * Returns the validator's result unchanged.
     */
    fun verifyToken(jwtToken: JwtToken, key: JwtKey): Boolean {
        return JwtSignatureValidator.verifyToken(jwtToken, key)
    }
}
