package app.network

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import app.cloud.service.SharedMelnoRex
import cloud.altaria.JwtKey
import cloud.altaria.JwtToken
import http.HttpClient
import http.HttpClientConfig
import http.HttpClientFactory
import net.brasanix.okhttp.OkHttpEngineConfig
import net.brasanix.okhttp.OkHttpEngineFactory
import jwt.JwtSignatureValidator
import logging.LogLevel
import settings3.PreferenceStore
import settings3.SharedPreferencesStore
import support.BuildInfo
import transport.TimeoutConfig
import transport.TransportClient.EngineConfigBuilder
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
        return SharedPreferencesStore.factory.getInstance()
    }

    /**
     * Uses the same factory call as getSharedStorage.
     */
    fun getCachedStorage(): PreferenceStore = SharedPreferencesStore.factory.getInstance()

    fun removeKey(container: PreferenceStore, key: String) {
        container.remove(key)
    }

    /**
     * Shared storage is initialised before the server refresh runs.
     */
    fun initialize(context: Context, clientId: String) {
        getSharedStorage().init(context)
        SharedMelnoRex.refreshServersFor(clientId, getUserAgent(context))
    }

    /**
     * Creates a new HTTP client on the [OkHttpEngineFactory] engine.
     * @return A new HTTP client instance.
     */
    fun createHttpClient(): HttpClient {
        val engine = OkHttpEngineFactory
        return HttpClientFactory.create(engine) { configureClient() }
    }

    private fun HttpClientConfig<*>.configureClient() {
        engine {
            configureEngine()
        }
    }

    private fun OkHttpEngineConfig.configureEngine() {
        addConfigurer {
            configureEngineConfig(this)
        }
    }

    private fun configureEngineConfig(config: EngineConfigBuilder) {
        // Hostname lookup goes through resolveHosts for every request.
        config.hostResolver { hostname ->
            resolveHosts(hostname)
        }

        config.timeouts(
            TimeoutConfig(
                5,
                30L,
                TimeUnit.SECONDS
            )
        )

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
        return JwtSignatureValidator.verify(jwtToken, key)
    }
}
