/*
 * Decides whether this device should send a deduplication request to a URL taken from
 * cloud-provided settings, then records the outcome and schedules follow-ups. `init` must run
 * first: it supplies the context, app id and SharedPreferences, and every flag and cached value
 * lives in those preferences. `check` watches Wi-Fi state and, once Wi-Fi is on, starts
 * `fetchDefaultSettings` on an IO coroutine. That method uses cached settings, refreshed from the
 * cloud when older than a day, and sends the request only if the device is eligible and no retry
 * is pending. Success marks the request as sent; failure turns retry on and schedules a one-off
 * task, and a logout event cancels the tasks and wipes the preferences.
 */
package com.bd.android.connect.devicemerge

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import com.bd.android.connect.subscriptions.SubscriptionManager
import com.bd.android.shared.BDUtils
import com.bd.android.shared.cloudcom.BdMelnoRex
import com.bd.android.shared.eventbus.Events
import com.bd.android.shared.extensions.toStringList
import com.bd.android.shared.scheduler.BDTaskScheduler
import connect.login.ConnectHelper
import connect.login.ConnectLoginManager
import analytics2.AnalyticsEvent
import events.EventsManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import time.Clock
import wifi.connection.status.ConnectionStatusManager
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Lazily created singleton; construction registers it with the default EventBus so `onLogout`
 * receives events.
 */
class DeviceMerger private constructor() {
    var context: Context? = null
    private var appId: String? = null
    private var prefs: SharedPreferences? = null
    /**
     * Kept only in memory and set by the Wi-Fi collector in `check`; `isEligible` rejects every
     * settings object while this is false.
     */
    var wifiEnabled = false
    private var eventReceived = false
    /**
     * Holds the current Wi-Fi collector so that a later `check` can cancel it before starting
     * another.
     */
    private var wifiStateJob: Job? = null

    init {
        registerEventBus()
    }

    fun registerEventBus() {
        EventBus.getDefault().register(this)
    }

    private fun saveLastBssid(bssid: String) {
        prefs?.edit()?.putString(PREF_LAST_BSSID, bssid)?.apply()
    }

    /**
     * The `return` inside `apply` leaves `scheduleRetry` itself, so nothing is scheduled while
     * `appId` is null. The payload carries `app_id` so the retry receiver can call `init` in a
     * fresh process. Example: `schedulePeriodicCheck(24)` arrives here as 86400 seconds.
     */
    fun scheduleRetry(periodic: Boolean, timeInSeconds: Long) {
        val payload = JSONObject().apply {
            put("app_id", appId ?: return)
            put("periodic_check", periodic)
        }

        if (periodic) BDTaskScheduler.getInstance(context)
            .schedulePeriodicTaskRelease(
                42,
                TASK_ID_DUPLICATION_REQUEST_RETRY,
                payload.toString(),
                timeInSeconds,
                TimeUnit.MINUTES.toSeconds(1),
                true,
                false
            ) else BDTaskScheduler.getInstance(context)
            .scheduleOneOffTask(
                42,
                TASK_ID_DUPLICATION_REQUEST_RETRY,
                payload.toString(),
                timeInSeconds,
                true,
                false
            )
    }

    /**
     * Posts to `url` with a User-Agent header built from the app id, app version, device id and
     * build info. It counts as merged only on HTTP 200 with the expected word in the body, and the
     * outcome is reported to analytics either way.
     */
    fun sendDuplicationRequest(url: String): Boolean {
        val headers = mapOf(USER_AGENT to buildUserAgent())
        val comm = BdMelnoRex()
        val result = comm.requestPostToPlainHttp(url, headers)

        BDUtils.logDebugDebug(
            TAG,
            "Response\ncode:${result.httpResponseCode}\nbody:${result.plainTextResponse}"
        )

        val merged = result.httpResponseCode == 200 && result.plainTextResponse.contains("malware")

        reportResult(merged, result.httpResponseCode)
        return merged
    }

    private fun reportResult(merged: Boolean, httpError: Int) {
        EventsManager.trackEvent(
            AnalyticsEvent(
                M_ROUTER_DEVICE_DEDUP_TRACK,
                mapOf(
                    "action" to "request_from_endpoint",
                    "status" to if (merged) "ok" else "not_box",
                    "http_error" to httpError
                )
            )
        )
    }

    private fun saveDeviceSettings(settings: String) {
        prefs?.edit()?.putString(PREF_DEVICE_SETTINGS, settings)?.apply()
    }

    fun markRequestSent() {
        prefs?.edit()?.putBoolean(PREF_IS_REQUEST_SENT, true)?.apply()
    }

    private fun saveDefaultsRequestTime() {
        prefs?.edit()?.putLong(PREF_DEFAULTS_LAST_REQUEST, Clock.currentTimeMillis())?.apply()
    }

    /**
     * `commit` writes synchronously, so the flag is persisted before this returns.
     */
    @SuppressLint("ApplySharedPref")
    fun disableRetry() {
        prefs?.edit()?.putBoolean(PREF_IS_RETRY_ON, false)?.commit()
    }

    @SuppressLint("ApplySharedPref")
    fun enableRetry() {
        prefs?.edit()?.putBoolean(PREF_IS_RETRY_ON, true)?.commit()
    }

    /**
     * All three conditions must hold. `currentBundleId` is null until SubscriptionManager is
     * initialized, and a list of strings never contains null, so eligibility fails in that case.
     */
    fun isEligible(settings: Settings): Boolean {
        return settings.enabled && wifiEnabled && settings.bundles.contains(currentBundleId)
    }

    fun schedulePeriodicCheck(periodicCheckHours: Long) {
        scheduleRetry(true, TimeUnit.HOURS.toSeconds(periodicCheckHours))
    }

    // When called with forced set to false, check will only execute if needed,
    // subsequent calls are ignored until needed again.
    // If called with forced set to true, checks will execute every time
    fun check(forced: Boolean) {
        // Without forcing, a request already recorded as sent ends the check; a forced call from
        // the retry receiver skips both guards.
        if (isRequestSent() && !forced) {
            BDUtils.logDebugDebug(TAG, "Deduplication request already sent")
            return
        }
        if (isRetryOn() && !forced) {
            BDUtils.logDebugDebug(TAG, "Retry is already on. We skip check and wait for retry")
            return
        }
        // If wifi was already reported as on, launch get settings and return
        if (wifiEnabled) {
            if (isRequestSent() && !forced) return
            launchGetSettings()
            return
        }

        // Only one collector runs at a time; repeated checks replace the previous one instead of
        // stacking.
        wifiStateJob?.cancel()
        wifiStateJob = CoroutineScope(Dispatchers.Default).launch {
            val context = this@DeviceMerger.context
            if (context == null) {
                BDUtils.logDebugError(
                    TAG,
                    "Context is null. Cannot check device duplication."
                ); return@launch
            }
            // Runs for every emitted Wi-Fi state. A connection whose BSSID differs from the saved
            // one always triggers a fetch, even after a successful request. For example, with
            // saved "A" and a new BSSID "B", "B" is saved and the settings are fetched again.
            // Because `fetchDefaultSettings` does not check the sent flag, such a fetch can send
            // another request. Otherwise a fetch happens only if nothing has been sent or the
            // check is forced.
            ConnectionStatusManager.getInstance(context).wifiState
                .collect { wifiState ->
                    eventReceived = true
                    if (wifiState.wifiOn) {
                        wifiEnabled = true
                        BDUtils.logDebugDebug(TAG, "Wifi On")
                        if (wifiState.isConnected && wifiState.bssid != lastBssid) {
                            saveLastBssid(wifiState.bssid)
                            launchGetSettings()
                        } else if (!isRequestSent() || forced) {
                            launchGetSettings()
                        }
                    } else {
                        wifiEnabled = false
                        BDUtils.logDebugDebug(TAG, "Wifi Off")
                    }
                }
        }
    }

    /**
     * This also removes the cached settings and the fetch timestamp, so the next fetch finds no
     * cache and treats it as expired.
     */
    fun clearPrefs() {
        prefs?.edit()?.clear()?.apply()
    }

    val deviceSettingsJson: String get() = prefs?.getString(PREF_DEVICE_SETTINGS, "") ?: ""
    private val lastBssid: String get() = prefs?.getString(PREF_LAST_BSSID, "") ?: ""

    /**
     * Reads 0 before any successful fetch, which makes `isCacheExpired` true on first use.
     */
    private val lastRequestTime: Long
        get() =
            prefs?.getLong(PREF_DEFAULTS_LAST_REQUEST, 0L) ?: 0L

    fun isRequestSent(): Boolean = prefs?.getBoolean(PREF_IS_REQUEST_SENT, false) ?: false
    fun isRetryOn(): Boolean = prefs?.getBoolean(PREF_IS_RETRY_ON, false) ?: false

    /**
     * Fire-and-forget: the coroutine is not stored, so it cannot be cancelled and several may run
     * at once.
     */
    private fun launchGetSettings() {
        CoroutineScope(Dispatchers.IO).launch { fetchDefaultSettings() }
    }

    /**
     * The network is contacted only when the cache is older than a day and BdMelnoRex is
     * initialized. A non-200 code, an undecodable body or a JSON field error leaves the cached
     * settings in use. A good response is saved, restamps the cache time and reschedules the
     * periodic check with the server's interval.
     */
    fun fetchDefaultSettings() {
        var settings = Settings.loadCached()

        if (Settings.isCacheExpired() && BdMelnoRex.isInitialized()) {
            val payload = JSONObject().apply { put("app_id", connectDeviceMergeAppId) }
            val comm = BdMelnoRex()
            val result = comm.request("connect/default_app_settings", "getDefaults", payload, null)

            if (result.httpResponseCode == 200) {
                val response = result.resultResponse

                if (response == null) {
                    BDUtils.logDebugError(
                        TAG,
                        "Error decoding json response: ${result.plainTextResponse}. Using cache..."
                    )
                } else {
                    try {
                        settings = Settings.fromJson(response).also {
                            it.save()
                            Settings.clearCache()
                            schedulePeriodicCheck(it.periodicCheckHours)
                        }

                    } catch (e: JSONException) {
                        BDUtils.logDebugError(
                            TAG,
                            "Default Settings exception: ${e.message} with cause: " +
                                    "${e.cause} and response: " +
                                    "${result.plainTextResponse}"
                        )
                    }
                }
            } else {
                BDUtils.logDebugError(
                    TAG,
                    "Default Settings request Error: ${result.plainTextResponse}. Using cache..."
                )
            }
        }

        /*
         * If we have no settings from cloud and nothing from the cache, we abort
         * */
        settings ?: return BDUtils.logDebugError(
            TAG,
            "No settings from cloud or from cache. Aborting..."
        )

        // `markRequestSent` returns Unit, which is non-null, so the `run` block executes only when
        // the request failed. Example: with `retryInMinutes` = 15, the one-off retry fires after
        // 900 seconds.
        if (isEligible(settings) && !isRetryOn()) {
            sendDuplicationRequest(settings.url)
                .let { requestSuccessful -> if (requestSuccessful) markRequestSent() else null }
                ?: run {
                    enableRetry()
                    BDUtils.logDebugDebug(
                        TAG,
                        "Merge request error. Retry in ${settings.retryInMinutes} minutes"
                    )
                    scheduleRetry(false, TimeUnit.MINUTES.toSeconds(settings.retryInMinutes))
                }
        }
    }

    /**
     * Produces "<appId>/<version> (<deviceId>,Android <release>; <model>/<build id>)".
     */
    fun buildUserAgent(): String {
        val deviceId = ConnectHelper.getDeviceId()
        return buildString {
            append(ConnectLoginManager.requireInstance().getAppId())
            append("/")
            append(appVersion)
            append(" ")
            append("(")
            append(deviceId)
            append(",")
            append(buildDeviceInfo())
            append(")")
        }
    }

    fun buildDeviceInfo(): String = buildString {
        append("Android ")
        append(Build.VERSION.RELEASE)
        append("; ")
        append(Build.MODEL)
        append("/")
        append(Build.ID)
    }

    /**
     * Uses the same JSON keys in `save` and `fromJson`, so a saved object reloads unchanged
     * through `loadCached`.
     */
    data class Settings(
        val url: String,
        val enabled: Boolean,
        val bundles: List<String>,
        val retryInMinutes: Long,
        val periodicCheckHours: Long
    ) {
        fun save() {
            JSONObject().apply {
                put("url", url)
                put("enabled", enabled)
                put("subscription_bundles", JSONArray().apply { bundles.forEach { put(it) } })
                put("retry", retryInMinutes)
                put("periodic_check", periodicCheckHours)
            }.also { getInstance().saveDeviceSettings(it.toString()) }
        }

        companion object {
            private val cacheMaxAge: Long = TimeUnit.DAYS.toMillis(1)

            /**
             * Throws JSONException when any of the five keys is missing or has the wrong type;
             * callers catch it and fall back.
             */
            fun fromJson(json: JSONObject) = Settings(
                json.getString("url"),
                json.getBoolean("enabled"),
                json.getJSONArray("subscription_bundles").toStringList(),
                json.getLong("retry"),
                json.getLong("periodic_check")
            )

            /**
             * Returns null instead of throwing when the stored text doesn't parse into all five
             * fields, so callers treat that as "no cache".
             */
            fun loadCached(): Settings? = try {
                fromJson(JSONObject(getInstance().deviceSettingsJson))
            } catch (e: JSONException) {
                BDUtils.logDebugError(
                    TAG,
                    "Error parsing cached settings JSON: ${e.message}. Aborting..."
                )
                null
            }

            /**
             * Example: settings fetched at time T are still fresh at T+23h; at T+25h, 25h exceeds
             * 24h and a new fetch is allowed.
             */
            fun isCacheExpired(): Boolean =
                Clock.currentTimeMillis() - getInstance().lastRequestTime > cacheMaxAge

            /**
             * Nothing is deleted: the fetch time is stamped to now, which makes the cache count as
             * fresh for the next day.
             */
            fun clearCache() = getInstance().saveDefaultsRequestTime()
        }
    }

    val currentBundleId: String?
        get() = if (SubscriptionManager.isInitialized()) {
            SubscriptionManager.getInstance().getDeviceMergeToken(appId)
        } else {
            null
        }

    /**
     * Falls back to `version_default` when there is no context or package info; a missing
     * versionName is treated the same way.
     */
    val appVersion: String
        get() = try {
            context?.packageManager?.getPackageInfo(context?.packageName ?: "", 0)?.versionName
                ?: throw PackageManager.NameNotFoundException()
        } catch (e: PackageManager.NameNotFoundException) {
            BDUtils.logDebugError(TAG, e.toString())
            version_default
        }

    /**
     * Cancels both the one-off and the periodic task under the shared id and clears all
     * preferences. The in-memory `wifiEnabled` and the Wi-Fi collector are left as they are.
     */
    @Subscribe
    fun onLogout(logout: Events.Logout?) {
        BDUtils.logDebugDebug("EVENTBUS", "DeviceMerger received Logout event")
        BDTaskScheduler.getInstance(context)
            .cancelOneOffTask(TASK_ID_DUPLICATION_REQUEST_RETRY)
        BDTaskScheduler.getInstance(context)
            .cancelPeriodicTask(TASK_ID_DUPLICATION_REQUEST_RETRY)
        clearPrefs()
    }

    companion object {
        private const val TAG = "DeviceMerger"
        private const val USER_AGENT = "User-Agent"
        private const val M_ROUTER_DEVICE_DEDUP_TRACK = "m_router_device_deduplicated"
        private const val PREF_LAST_BSSID = "PREF_LAST_BSSID"
        private const val PREF_DEVICE_SETTINGS = "PREF_DUPLICATION_DEVICE_SETTINGS"
        private const val PREF_IS_REQUEST_SENT = "PREF_IS_DUPLICATION_REQUEST_SENT"
        private const val PREF_DEFAULTS_LAST_REQUEST = "PREF_DUPLICATE_GET_DEFAULTS_LAST_REQUEST"
        private const val PREF_IS_RETRY_ON = "PREF_IS_RETRY_ON"
        private const val DEVICE_MERGER_PREFS = "bd.device.merger"
        private const val TASK_ID_DUPLICATION_REQUEST_RETRY = "com.lantavia.connect.duplication.request.retry"
        private const val connectDeviceMergeAppId = "com.lantavia.devicededuplication"
        private const val version_default = "1.0_default_version"

        /**
         * Holds the context passed to `init` for the life of the process.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: DeviceMerger? = null

        @JvmStatic
        fun getInstance(): DeviceMerger = instance ?: DeviceMerger().also { instance = it }

        /**
         * Until this runs, `prefs` is null: flag reads return false, cached values read as empty
         * and every write is silently dropped.
         */
        fun init(context: Context, appId: String) = with(getInstance()) {
            this.context = context
            this.appId = appId
            this.prefs = context.getSharedPreferences(DEVICE_MERGER_PREFS, Context.MODE_PRIVATE)
        }

        /**
         * True as soon as any `getInstance` call has created the singleton.
         */
        fun isInitialized(): Boolean = instance != null
    }
}
