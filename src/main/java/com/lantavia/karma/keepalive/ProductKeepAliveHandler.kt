/*
 * Builds and sends the product keep-alive analytics event, at most once per 20 hours.
 * scheduleKeepAliveRequest registers a periodic task that carries ACTION_DAILY_KEEP_ALIVE, which
 * KeepAliveReceiver handles. The receiver calls canTrackKeepAlive and then trackProductKeepAlive.
 * When logged in, tracking sends one event per app id with subscription, provider and organization
 * details; when logged out, it sends a single basic event. After sending, it records the send time
 * in SettingsManager, which the throttle reads back. Extra data stored through setExtraData is
 * shared state that is merged into every event.
 */
package com.lantavia.karma.keepalive

import android.content.Context
import com.bd.android.connect.subscriptions.SubscriptionManager
import com.bd.android.shared.BDUtils
import com.bd.android.shared.SharedUtils
import com.bd.android.shared.extensions.isNotNullOrEmpty
import com.bd.android.shared.scheduler.BDTaskScheduler
import com.lantavia.karma.Configuration
import com.lantavia.karma.http.request.getSubscriptionLevel
import com.lantavia.karma.http.request.getSubscriptionType
import com.lantavia.karma.managers.SettingsManager
import connect.login.ConnectHelper
import connect.login.ConnectLoginManager
import events.EventsManager
import analytics2.AnalyticsEvent
import time.Clock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.abs

object ProductKeepAliveHandler {
    private const val TAG = "ProductKeepAliveHandler"
    private const val KEEP_ALIVE_REQ_CODE = 112
    private const val MIN_KEEP_ALIVE_INTERVAL_HOURS = 20L

    const val EVENT_PRODUCT_KEEP_ALIVE = "bd_product_keep_alive"
    const val FIELD_INSTALLED_SERVICES = "installed_services"
    private const val FIELD_SUBSCRIPTION_FEATURES = "features"
    const val FIELD_APP_ID = "app_id"
    private const val FIELD_COMMERCIAL_ID = "commercial_id"
    private const val FIELD_PROVIDER_ID = "provider_id"
    private const val FIELD_IS_ROOT = "is_root"
    private const val FIELD_ORGANIZATION_NAME = "organization_name"

    const val ACTION_DAILY_KEEP_ALIVE = "com.lantavia.karma.intent.action.DAILY_KEEP_ALIVE_ALARM"

    private var extraData: KeepAliveExtraData? = null

    fun canTrackKeepAlive(): Boolean {
        val timeSinceLastKeepAlive = Clock.now() - SettingsManager.getLastKeepAliveTime()
        // abs lets a negative gap, such as after the clock moves back, still be compared by size.
        // A send 21 h ago passes (21 ≥ 20), while sends 5 h ago or 3 h in the future are skipped.
        val canTrack = abs(timeSinceLastKeepAlive) >= TimeUnit.HOURS.toMillis(MIN_KEEP_ALIVE_INTERVAL_HOURS)
        if (!canTrack) {
            // Integer division truncates, so a gap of 90,500 ms logs as 1 minute.
            val minutesSinceLastKeepAlive = timeSinceLastKeepAlive / 1000 / 60
            BDUtils.logDebugDebug(TAG, "Skipping keep alive - last sent $minutesSinceLastKeepAlive minutes ago")
            SharedUtils.getCrashReporter()?.log("Skipping keep alive - last sent $minutesSinceLastKeepAlive minutes ago")
        }
        return canTrack
    }

    fun scheduleKeepAliveRequest(context: Context) {
        // Intervals are given in seconds: 24 h is 86,400 and 4 h is 14,400.
        BDTaskScheduler.getInstance(context).schedulePeriodicTask(
            KEEP_ALIVE_REQ_CODE,
            ACTION_DAILY_KEEP_ALIVE,
            null,
            TimeUnit.HOURS.toSeconds(24),
            TimeUnit.HOURS.toSeconds(4),
            true,
            false
        )
    }

    /**
     * Calling with no argument or with null clears the stored extra data.
     */
    fun setExtraData(extraData: KeepAliveExtraData? = null) {
        this.extraData = extraData
    }

    fun trackProductKeepAlive() {
        if (!Configuration.isConfigured) {
            BDUtils.logDebugError(TAG, "Karma is not initialized, skipping keep alive")
            SharedUtils.getCrashReporter()?.log("Karma is not initialized, skipping keep alive")
            return
        }

        // When logged out, sends one event for the main app id that holds only the common data,
        // and still updates the send time.
        if (!ConnectHelper.isLoggedIn()) {
            val eventData =
                    ConcurrentHashMap<String, Any>().apply { addCommonDataTo(this, getMainFullAppId()) }
            EventsManager.trackEvent(AnalyticsEvent(EVENT_PRODUCT_KEEP_ALIVE, eventData))
            SettingsManager.setLastKeepAliveTime(Clock.now())
            return
        }

        // This return, like the one for an unconfigured Karma, leaves the send time unchanged, so
        // the next alarm tries again.
        if (!SubscriptionManager.isInitialized()) {
            BDUtils.logDebugError(TAG, "SubscriptionManager is not initialized for keep alive")
            return
        }

        val subscriptionManager = SubscriptionManager.getInstance()
        val providerId = ConnectHelper.getProviderId()
        val partnerId = if (ConnectLoginManager.isInitialized()) {
            ConnectLoginManager.requireInstance().getPartnerId()
        } else {
            "com.lantavia"
        }

        val orgName = ConnectHelper.getOrganizationName()
        val mainFullAppId = getMainFullAppId()
        val realIds = arrayListOf<String>()
        // Drops null or empty ids and any id that contains the partner id twice. For example, with
        // partner "p", "p.p.x" is dropped and "p.x" is kept.
        subscriptionManager.appIds.forEach { appId ->
            if (appId?.isNotEmpty() == true &&
                !appId.contains("$partnerId.$partnerId")) {
                realIds.add(appId)
            }
        }

        // Keeps the order of realIds and adds the main id at the end only if it is absent. For
        // example, [A, M] with main M stays [A, M], and [A] with main M becomes [A, M].
        val iterIds = LinkedHashSet<String>()
        iterIds.addAll(realIds)
        iterIds.add(mainFullAppId)
        iterIds.forEach { appId ->
            val eventData = ConcurrentHashMap<String, Any>()
            val isMainService = appId == mainFullAppId
            // The main app's event also lists the other installed services
            if (isMainService && iterIds.size > 1) {
                realIds.takeIf { it.isNotEmpty() }?.let { eventData[FIELD_INSTALLED_SERVICES] = it }
            }
            // Subscription fields are added only for ids known to the subscription manager. A main
            // id added only by the set gets provider, organization and common data alone.
            if (realIds.contains(appId)) {
                val subType = getSubscriptionType(subscriptionManager.getLicenseMessage(appId),
                                                  subscriptionManager.getLicenseStatus(appId))
                val level = getSubscriptionLevel(subscriptionManager, appId)
                val deviceMergeToken = subscriptionManager.getDeviceMergeToken(appId)
                subscriptionManager.getLicenseSource(appId).takeIf { it.isNotNullOrEmpty() }?.let {
                    eventData[FIELD_COMMERCIAL_ID] = it
                }
                subscriptionManager.getLicenseFeatures(appId)
                    ?.takeIf { it.isNotEmpty() }
                    ?.joinToString(",")
                    ?.let { eventData[FIELD_SUBSCRIPTION_FEATURES] = it }
                eventData["subscription_type"] = subType
                eventData["subscription_level"] = level
                deviceMergeToken?.let { eventData["bundle_id"] = it }
            }

            providerId?.let { eventData[FIELD_PROVIDER_ID] = it }
            orgName?.let { eventData[FIELD_ORGANIZATION_NAME] = it }
            addCommonDataTo(eventData, appId)
            EventsManager.trackEvent(AnalyticsEvent(EVENT_PRODUCT_KEEP_ALIVE, eventData))
            // The send time is rewritten after each event, so it ends at the time of the last one.
            SettingsManager.setLastKeepAliveTime(Clock.now())
        }
    }

    /**
     * Runs after the other fields are set, so extra-data keys overwrite any same-named entries,
     * including is_root and sensor_name.
     */
    private fun addCommonDataTo(eventData: MutableMap<String, Any>, appId: String) {
        eventData[FIELD_IS_ROOT] = BDUtils.isRooted().toString()
        eventData["sensor_name"] = appId
        extraData?.let {
            for ((key, value) in it.extraData) {
                eventData[key] = value.toString()
            }
        }
    }

    /**
     * Uses the app id from the login manager when that manager is initialized, and otherwise the
     * configured default sensor name.
     */
    private fun getMainFullAppId(): String {
        return if (ConnectLoginManager.isInitialized()) {
            ConnectLoginManager.requireInstance().getAppId()
        } else {
            Configuration.defaultSensorName
        }
    }
}
