/*
 * Keeps a periodic keep-alive ping to the server running. Stored subscription inputs are turned
 * into a JSON request, and every ping outcome saves the current time and restarts a countdown that
 * fires the next ping 24 hours after the last one. tryStartPingWithSchedule decides from the
 * stored timestamp and its flags whether to ping now or only arm the timer; syncPingInputData
 * stores new inputs before calling it, and onLogout clears the inputs, the timer and the
 * timestamp. Pings run on the IO dispatcher while the CountDownTimer is built on Main, and a
 * generation counter lets a reset discard responses from requests already in flight.
 */
package app.keepalive

import android.content.Context
import android.os.CountDownTimer
import app.settings.SettingsStore
import com.lantavia.evrovio.datasource.services.commands.ConnectApiService
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.ServiceCoroutineScope
import com.lantavia.evrovio.util.SharedPreferencesHelper
import com.lantavia.evrovio.util.getAppVersion
import com.lantavia.evrovio.util.getDeviceOsVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import settings3.AppSettings

/**
 * Implements logic related to keep alive entitlement ping functionality
 */
class KeepAliveService internal constructor(
    private val context: Context,
    private val settingsStoreManager: SettingsStore,
    private val sharedPrefHelper: SharedPreferencesHelper,
    private val service: ConnectApiService,
    private val trackingHelper: KeepAliveTrackingHelper,
    private val serviceCoroutineScope: ServiceCoroutineScope,
) {
    /**
     * Holds the armed countdown to the next ping, or null when none is armed; several start
     * branches arm a timer only when this is null.
     */
    private var pingTimer: CountDownTimer? = null
    /**
     * Read once at construction and sent unchanged with every ping.
     */
    private val appVersion = getAppVersion(context)
    private val osName = "android"
    private val osVersion = getDeviceOsVersion()
    /**
     * Holds the coroutine of the current ping request, which resetScheduledPingCall cancels.
     */
    private var pingJob: Job? = null
    /**
     * Only resetScheduledPingCall increments this. Each ping captures the value, and its response
     * callback, which may run on another thread, returns early once it has changed, so requests
     * started before a logout neither save a timestamp nor reschedule.
     */
    @Volatile
    private var pingGeneration = 0

    /**
     * Sends one ping and leaves it to onPingSuccess or onPingError to save the timestamp and arm
     * the next timer. Missing data, a thrown exception and every response outcome all end in one
     * of those two, so the cycle keeps going.
     */
    private fun callPingAndReschedule() {
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - callPingAndReschedule")

        // invalidate the old schedule
        stopScheduledPingCall()

        // Captured before launching so the response callback can compare it with the current
        // value.
        val generation = pingGeneration
        pingJob = serviceCoroutineScope.launch(Dispatchers.IO) {
            try {
                val appBundleId = settingsStoreManager.getKeepAlivePingAppBundleId()
                val subscriptionState = settingsStoreManager.getKeepAlivePingSubscriptionState()
                val activeSubscriptionServiceId = settingsStoreManager.getKeepAlivePingActiveSubscriptionServiceId()

                DebugLogger.i(PLUGIN_TAG, "KeepAliveService - callPingAndReschedule appBundleId: $appBundleId")
                DebugLogger.i(PLUGIN_TAG, "KeepAliveService - callPingAndReschedule subscriptionState: $subscriptionState")
                DebugLogger.i(PLUGIN_TAG, "KeepAliveService - callPingAndReschedule subscriptionServiceId: $activeSubscriptionServiceId")

                // Missing inputs still count as an error, which saves the timestamp and
                // reschedules, so the next attempt comes about 24 hours later rather than at once.
                if (appBundleId.isNullOrEmpty() || subscriptionState.isNullOrEmpty()) {
                    // missing ping input data
                    DebugLogger.w(PLUGIN_TAG, "KeepAliveService - callPingAndReschedule - ping data not ready")
                    onPingError("no_subscription_data")
                } else {
                    val requestBody = JSONObject().apply {
                        put("version", appVersion) // version = version of the mobile app
                        put("os", osName) // android
                        put("os_version", osVersion)
                    }

                    DebugLogger.i(PLUGIN_TAG, "KeepAliveService - callPingAndReschedule appVersion: $appVersion")
                    DebugLogger.i(PLUGIN_TAG, "KeepAliveService - callPingAndReschedule os: $osName")
                    DebugLogger.i(PLUGIN_TAG, "KeepAliveService - callPingAndReschedule osVersion: $osVersion")

                    requestBody.put("bundle_id", appBundleId)
                    requestBody.put("subscription_state", subscriptionState)

                    // service_id is left out of the body only when it is null; an empty string is
                    // still sent.
                    if (activeSubscriptionServiceId != null) {
                        requestBody.put("service_id", activeSubscriptionServiceId)
                    }

                    val baseUrl = AppSettings.serverUrl
                    val urlEndpoint = "connect/ping"

                    // The ping result is judged only in this callback. A 200 response counts as
                    // success only if its text contains "result"; otherwise a null body is
                    // reported as missing_result and any other body, including an empty one, is
                    // reported as itself.
                    service.request(baseUrl, urlEndpoint, "ping", requestBody) { response ->
                        if (generation != pingGeneration) return@request
                        DebugLogger.i(
                            "$PLUGIN_TAG cloudRequest",
                            "KeepAliveService ping response code: ${response?.httpResponseCode}, plainTextResponse: ${response?.plainTextResponse}"
                        )

                        if (response == null) {
                            onPingError(errorCode = "missing_result")
                        } else if (response.httpResponseCode != 200) {
                            // A non-200 status is tracked by its number, so a 500 response gives
                            // the error code "500".
                            onPingError(errorCode = response.httpResponseCode.toString())
                        } else if (!response.plainTextResponse.isNullOrEmpty() && response.plainTextResponse.contains("result")) {
                            onPingSuccess()
                        } else {
                            onPingError(
                                errorCode = response.plainTextResponse ?: "missing_result"
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // An exception while reading the inputs or issuing the request is tracked by its
                // toString text and still leads to a reschedule.
                DebugLogger.w(PLUGIN_TAG, "KeepAliveService - callPingAndReschedule -error: $e")
                onPingError(errorCode = e.toString())
            }
        }
    }

    /**
     * Saves the time before scheduling, so getRemainingScheduleTime returns nearly a full 24
     * hours. A failed ping is tracked both as an error and as a request.
     */
    private fun onPingError(errorCode: String) {
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - onPingError")

        savePingTimestamp()
        schedulePingCall()
        trackingHelper.trackPingError(errorCode)
        trackingHelper.trackPingRequest()
    }

    /**
     * Overwrites all three stored inputs, including a null service id, then runs the unforced
     * start check, which pings at once only when the stored timestamp is 0.
     */
    fun syncPingInputData(
        appBundleId: String,
        subscriptionState: String,
        subscriptionServiceId: String?
    ) {
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - syncKeepAlivePingInputDataForAndroid appBundleId: $appBundleId")
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - syncKeepAlivePingInputDataForAndroid subscriptionState: $subscriptionState")
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - syncKeepAlivePingInputDataForAndroid subscriptionServiceId: $subscriptionServiceId")

        settingsStoreManager.apply {
            setKeepAlivePingAppBundleId(appBundleId)
            setKeepAlivePingSubscriptionState(subscriptionState)
            setKeepAlivePingActiveSubscriptionServiceId(subscriptionServiceId)
        }

        tryStartPingWithSchedule(
            shouldForcePingCallAndRescheduleForEvents = false,
            isFromUserOrOsServiceRestart = false
        )
    }

    /**
     * Try to schedule new one-day ping call based on previous call timestamp.
     * *Please note:* If there is no previous timestamp, the ping is called right away.
     *
     * [shouldForcePingCallAndRescheduleForEvents] - used to force a ping call for events when at least 6 hours passed since the last ping call
     *
     */
    fun tryStartPingWithSchedule(
        shouldForcePingCallAndRescheduleForEvents: Boolean,
        isFromUserOrOsServiceRestart: Boolean,
    ) {
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - tryStartInitialPingCallWithSchedule - START")
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - tryStartInitialPingCallWithSchedule shouldForcePingCallAndRescheduleForEvents: $shouldForcePingCallAndRescheduleForEvents")
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - tryStartInitialPingCallWithSchedule isFromUserOrOsServiceRestart: $isFromUserOrOsServiceRestart")

        val lastPingCallTimestamp = getLastPingTimestamp()
        val pingAppBundleId = settingsStoreManager.getKeepAlivePingAppBundleId()
        val keepAlivePingSubscriptionState = settingsStoreManager.getKeepAlivePingSubscriptionState()

        // If missing ping data reschedule a schedule that will be resolved when the data will be available.
        val isPingDataNotAvailable =
            pingAppBundleId.isNullOrEmpty() || keepAlivePingSubscriptionState.isNullOrEmpty()

        // Without inputs nothing is sent. The timer is re-armed here even over a running one, and
        // when it fires callPingAndReschedule reports no_subscription_data.
        if (isPingDataNotAvailable) {
            DebugLogger.w(
                PLUGIN_TAG,
                "KeepAliveService - tryStartInitialPingCallWithSchedule - schedule for missing data"
            )

            schedulePingCall()
        } else if (shouldForcePingCallAndRescheduleForEvents) {
            DebugLogger.i(
                PLUGIN_TAG,
                "KeepAliveService - tryStartInitialPingCallWithSchedule - shouldForcePingCallAndRescheduleForEvents"
            )

            // A forced start after a user or OS restart never pings immediately; it keeps an
            // existing timer and arms one only if none exists.
            if (isFromUserOrOsServiceRestart) {
                DebugLogger.i(
                    PLUGIN_TAG,
                    "KeepAliveService - tryStartInitialPingCallWithSchedule - schedule for isFromUserOrOsServiceRestart"
                )

                if(pingTimer == null) {
                    schedulePingCall()
                }
            } else {
                val lastPingTimestampForEvent = getLastPingTimestamp()

                // remainingMilliSeconds holds the time elapsed since the last ping; a negative
                // stored timestamp counts as zero elapsed.
                val remainingMilliSeconds = if (lastPingTimestampForEvent >= 0) {
                    val currentTime = System.currentTimeMillis()

                    currentTime - lastPingTimestampForEvent
                } else {
                    0L
                }

                // Limits event pings to one per 6 hours. A ping 7 hours ago gives 25,200,000,
                // which is at least 21,600,000, so a ping is sent now; one 2 hours ago gives
                // 7,200,000, so only a missing timer is armed.
                if (remainingMilliSeconds >= 21_600_000L) { // 6h
                    DebugLogger.i(
                        PLUGIN_TAG,
                        "KeepAliveService - tryStartInitialPingCallWithSchedule - call ping for event"
                    )

                    callPingAndReschedule()
                } else {
                    if(pingTimer == null) {
                        schedulePingCall()
                    }
                }
            }
        } else {
            DebugLogger.i(PLUGIN_TAG, "KeepAliveService - tryStartInitialPingCallWithSchedule - shouldForcePingCallAndRescheduleForEvents FALSE")

            // A stored 0 is treated as no previous ping, so the ping goes out at once; otherwise a
            // running timer is left untouched.
            if (lastPingCallTimestamp == 0L) {
                DebugLogger.i(PLUGIN_TAG, "KeepAliveService - tryStartInitialPingCallWithSchedule - initial ping")
                // initial ping call - ping call without having previous ping ping timestamp
                callPingAndReschedule()
            } else {
                if(pingTimer == null) {
                    schedulePingCall()
                }
            }
        }

        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - tryStartInitialPingCallWithSchedule - END")
    }

    /**
     * Returns the epoch-millisecond time that savePingTimestamp stored.
     */
    private fun getLastPingTimestamp(): Long {
        val lastPingCallTimestamp = sharedPrefHelper.getLastPingCallTimestamp()

        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - getLastPingCallTimestamp: $lastPingCallTimestamp")

        return lastPingCallTimestamp
    }

    /**
     * Returns 24 hours minus the time since the last ping. A ping 20 hours ago leaves 14,400,000
     * ms; one 30 hours ago gives -21,600,000, which is not positive, so the full 86,400,000 is
     * used instead of firing at once.
     */
    private fun getRemainingScheduleTime(): Long {
        val lastPingCallTimestamp = getLastPingTimestamp()

        val remainingMilliSeconds = if (lastPingCallTimestamp >= 0) {
            val currentTime = System.currentTimeMillis()

            currentTime - lastPingCallTimestamp
        } else {
            0L
        }

        val remainingScheduleTime = PING_MAX_SCHEDULE_INTERVAL_IN_MILLIS - remainingMilliSeconds

        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - remainingScheduleTime - $remainingScheduleTime")

        return if (remainingScheduleTime > 0) remainingScheduleTime else PING_MAX_SCHEDULE_INTERVAL_IN_MILLIS
    }

    /**
     * Until new inputs are synced, later start calls find no data and only arm the timer.
     */
    fun onLogout() {
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - onLogout")

        resetScheduledPingCall()
    }

    /**
     * Like failure, success saves the time and arms a timer about 24 hours out, but it is tracked
     * only as a request.
     */
    private fun onPingSuccess() {
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - onPingSuccess")

        savePingTimestamp()
        schedulePingCall()
        trackingHelper.trackPingRequest()
    }

    private fun resetPingTimestamp() {
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - resetLastPingCallTimestamp")

        sharedPrefHelper.resetLastPingCallTimestamp()
    }


    /**
     * The generation is incremented before the job is cancelled, so a response that arrives during
     * or after cancellation fails its generation check and is dropped.
     */
    private fun resetScheduledPingCall() {
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - resetScheduledPingCall")

        settingsStoreManager.apply {
            resetKeepAlivePingAppBundleId()
            resetKeepAlivePingSubscriptionState()
            resetKeepAlivePingActiveSubscriptionServiceId()
        }

        stopScheduledPingCall()
        resetPingTimestamp()

        pingGeneration++

        try {
            pingJob?.cancel()
        } catch (e: Exception) {
            DebugLogger.w(PLUGIN_TAG, "KeepAliveService - resetScheduledPingCall error: $e")
        } finally {
            // Nulled even if cancel throws, so no reference to the old job remains.
            pingJob = null
        }
    }

    /**
     * Both ping outcomes call this, so the stored time marks the last attempt, whether or not it
     * succeeded.
     */
    private fun savePingTimestamp() {
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - saveLastPingCallTimestamp")
        sharedPrefHelper.saveLastPingCallTimestamp(System.currentTimeMillis())
    }

    /**
     * Stops the current timer and computes the delay on the calling thread, then builds the new
     * CountDownTimer on the main dispatcher, because CountDownTimer posts to the Looper of the
     * thread that creates it.
     */
    private fun schedulePingCall() {
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - schedulePingCall")

        stopScheduledPingCall()

        val scheduleIntervalInMillis = getRemainingScheduleTime()

        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - schedulePingCall actual scheduleIntervalInMillis: $scheduleIntervalInMillis")
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - schedulePingCall max: 24 h - Interval In Millis: $PING_MAX_SCHEDULE_INTERVAL_IN_MILLIS")

        serviceCoroutineScope.launch(context = Dispatchers.Main) {
            // Cancels again because another schedule call may have armed a timer between the
            // synchronous stop and this coroutine.
            pingTimer?.cancel()
            pingTimer =
                object :
                    CountDownTimer(scheduleIntervalInMillis, PING_SCHEDULING_FRAGMENT_INTERVAL_MINUTES_IN_MILLIS) {

                    override fun onTick(millisUntilFinished: Long) {
                        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - CountDownTimer - onTick - minutes watcher")
                    }

                    override fun onFinish() {
                        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - CountDownTimer - onFinish - callPingAndReschedule")

                        callPingAndReschedule()
                    }
                }.start()
        }
    }

    /**
     * Nulling the timer matters because the start logic arms a new one only when pingTimer is
     * null.
     */
    private fun stopScheduledPingCall() {
        DebugLogger.i(PLUGIN_TAG, "KeepAliveService - stopScheduledPingCall")

        try {
            pingTimer?.cancel()
        } catch (e: Exception) {
            DebugLogger.w(PLUGIN_TAG, "KeepAliveService - stopScheduledPingCall error: $e")
        } finally {
            pingTimer = null
        }
    }

    /**
     * The 24-hour value is both the ping interval and the fallback delay; the 1-minute value is
     * only the timer's tick.
     */
    companion object {
        // make sure PING_MAX_SCHEDULE_INTERVAL_IN_MILLIS is higher than PING_SCHEDULING_FRAGMENT_INTERVAL_MINUTES_IN_MILLIS
        private const val PING_MAX_SCHEDULE_INTERVAL_IN_MILLIS = 86_400_000L // 24h
        private const val PING_SCHEDULING_FRAGMENT_INTERVAL_MINUTES_IN_MILLIS = 60_000L // 1 min
    }
}
