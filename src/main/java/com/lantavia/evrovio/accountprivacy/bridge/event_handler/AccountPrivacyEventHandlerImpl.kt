/*
 * Turns completed periodic account-privacy checks from the SDK into an in-app notification and a
 * system notification. processEvent sends the matching event id to handleOnScanCompletedAction.
 * Under a mutex, that method drops an event that arrives within one second of the last processed
 * one, or when the "dwm" partner module is on and a "dataprivacy" subscription is active.
 * Otherwise it decodes the event JSON and builds notifications from feature settings, picked by
 * whether new leaks were found. The mutex guards lastProcessedEventTimestamp, the only mutable
 * state shared between calls.
 */
package com.lantavia.evrovio.accountprivacy.bridge.event_handler

import android.app.Notification
import android.content.Context
import app.config2.AppConfigReader
import app.settings.SettingsStore
import com.lantavia.evrovio.accountprivacy.internal.datasource.feature_settings.InternalFeatureSettingsProvider
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.lantavia.accountprivacy.sdk.commands.ACCOUNT_PRIVACY
import com.lantavia.evrovio.accountprivacy.internal.model.notifications.AccountPrivacyScanNotificationPayload
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.AccountPrivacySettingsService
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AccountPrivacyEventHandler
import com.lantavia.evrovio.datasource.services.commands.SubscriptionsService
import com.lantavia.evrovio.framework.EvrovioNotificationsManager
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.model.settings.common.AppMode
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.SubscriptionUtils
import com.lantavia.evrovio.util.createNotification
import com.lantavia.evrovio.util.createNotificationPendingIntent
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import notifications3.InAppNotificationEmitter

class AccountPrivacyEventHandlerImpl(
    private val context: Context,
    private val moshi: Moshi,
    private val settingsService: AccountPrivacySettingsService,
    private val evrovioNotificationsManager: EvrovioNotificationsManager,
    private val inAppNotificationsManager: InAppNotificationEmitter,
    private val settingsStoreManager: SettingsStore,
    private val subscriptionsService: SubscriptionsService,
    private val appConfigService: AppConfigReader,
) : AccountPrivacyEventHandler {

    /**
     * Returns false at once when the "dwm" partner module is not configured, so subscriptions are
     * fetched only when needed. Otherwise it suspends until the callback of
     * listParsedSubscriptions fires, then resumes with whether "dataprivacy" is active for the
     * configured partner id.
     */
    private suspend fun shouldSkipEventForDataPrivacySubscription(): Boolean{
        if (!appConfigService.isPartnerModule("dwm", context)) { return false }
        val isSubscriptionActive = suspendCancellableCoroutine { continuation ->
            subscriptionsService.listParsedSubscriptions { subscriptions ->
                val partnerId = appConfigService.readPartnerId(context)
                continuation.resume(SubscriptionUtils.checkIsSubscriptionActive("dataprivacy", subscriptions, partnerId, false))
            }
        }
        return isSubscriptionActive
    }

    /**
     * Only EVT_ON_PERIODIC_CHECK_COMPLETED passes, and only when the stored app mode selection
     * differs from the child mode value.
     */
    override fun isSupportedEvrovioSdkEvent(event: Events): Boolean {
        val isSupportedEvent = (event is ACCOUNT_PRIVACY.EVT_ON_PERIODIC_CHECK_COMPLETED)
        return isSupportedEvent && (settingsStoreManager.getAppModeSelection() != AppMode.CHILD.value)
    }

    /**
     * Always throws, so this handler never wraps events into an EventContainerModel.
     */
    override fun transformEventAndWrapWithEventContainerModel(event: Events): EventContainerModel? {
        throw IllegalAccessException("AccountPrivacyEventHandler - transformEventAndWrapWithEventContainerModel - not supported")
    }

    /**
     * Makes the throttle check and the timestamp update one atomic step, so two overlapping events
     * cannot both pass the one-second check.
     */
    private val mutex = Mutex()
    /**
     * Stays null until an event passes both skip checks. It is set before the JSON is decoded, so
     * an event that fails to decode still starts the one-second window.
     */
    private var lastProcessedEventTimestamp: Long? = null

    /**
     * The cast to InternalFeatureSettingsProvider throws if the service is another type, and the
     * caller's catch logs that. Missing settings for the chosen case log an error and give null.
     * The scan payload is serialized into jsonData, and the wrapping NotificationPayload is
     * serialized again for the pending intent.
     */
    private fun createOrUpdateScanCompletedNotification(
        context: Context,
        newLeaksFound: Boolean,
        eventEmitter: (eventModel: EventContainerModel, isForegroundEventsDataFlow: Boolean) -> Unit
    ): Pair<Notification, Int>? {
        val settings = (settingsService as InternalFeatureSettingsProvider).settings
        val scanResultNotificationSettings = if(newLeaksFound){
            settings.scanCompletedWithLeaksNotificationSettings
        } else {
            settings.scanCompletedSafeNotificationSettings
        }
        if(scanResultNotificationSettings == null){
            if(newLeaksFound){
                DebugLogger.e(PLUGIN_TAG + " createOrUpdateScanCompletedNotification", "failed - notification settings for scan with leaks not available")
            } else {
                DebugLogger.e(PLUGIN_TAG + " createOrUpdateScanCompletedNotification", "failed - notification settings for scan safe not available")
            }
            return null
        }
        // Results with leaks get priority 5 and safe results get 2. The value is passed to
        // createNotification.
        val priority = if(newLeaksFound) 5 else 2
        val notificationPayloadModel = AccountPrivacyScanNotificationPayload(newLeaksFound = newLeaksFound)
        val payloadAdapter: JsonAdapter<AccountPrivacyScanNotificationPayload> = moshi.adapter(
            AccountPrivacyScanNotificationPayload::class.java)
        val payload = payloadAdapter.toJson(notificationPayloadModel)

        val notificationPayload = NotificationPayload(
            notificationId = scanResultNotificationSettings.id,
            creationTimestamp = System.currentTimeMillis().toString(),
            jsonData = payload)
        val wrapperAdapter: JsonAdapter<NotificationPayload> = moshi.adapter(
            NotificationPayload::class.java)
        val notificationPayloadJson = wrapperAdapter.toJson(notificationPayload)

        // The in-app notification is emitted before the system notification is built, so it goes
        // out even when createNotification later returns null.
        inAppNotificationsManager.emitNotification(notificationPayload, eventEmitter)
        val consent = true
        val notificationPendingIntent = createNotificationPendingIntent(context, scanResultNotificationSettings.id, notificationPayloadJson)
        val notification = createNotification(
            context, scanResultNotificationSettings.title,
            scanResultNotificationSettings.message, scanResultNotificationSettings.iconResName,
            scanResultNotificationSettings.iconResDefType,
            channelSettings = scanResultNotificationSettings.channelSettings, consent, notificationPendingIntent, priority, 1)
        // The settings id, which was also given to the pending intent, is returned as the id for
        // showing the notification.
        return if(notification != null) Pair(notification, scanResultNotificationSettings.id) else null
    }

    private suspend fun handleOnScanCompletedAction(
        eventModelJson: String,
        context: Context,
        eventEmitter: (eventModel: EventContainerModel, isForegroundEventsDataFlow: Boolean) -> Unit
    ) {
        mutex.withLock {
            try {
                // The throttle check runs before the subscription check. The timestamp is updated
                // only after both pass, so events skipped for the subscription do not extend the
                // window.
                if (!shouldProcessNewEvent()) {
                    DebugLogger.i(PLUGIN_TAG + " handleOnScanCompletedAction", "skipping handling duplicate event: $eventModelJson")
                    return
                }
                if (shouldSkipEventForDataPrivacySubscription()){
                    DebugLogger.i(PLUGIN_TAG + " handleOnScanCompletedAction", "skipping event - dip module enabled and dataprivacy subscription active")
                    return
                }
                lastProcessedEventTimestamp = System.currentTimeMillis()
                // A null decode result returns silently. The cast below throws if the decoded
                // event is another type, and the catch logs it.
                val model = moshi.adapter(EventContainerModel::class.java).fromJson(eventModelJson) ?: return
                val eventData = model.event as ACCOUNT_PRIVACY.EVT_ON_PERIODIC_CHECK_COMPLETED

                val scanCompletedNotification = createOrUpdateScanCompletedNotification(
                    context,
                    newLeaksFound = eventData.newLeaksFound,
                    eventEmitter
                )
                if(scanCompletedNotification != null){
                    evrovioNotificationsManager.attemptShowNotification(
                        context = context,
                        notification = scanCompletedNotification.first,
                        notificationId = scanCompletedNotification.second)
                }

            } catch (e: Throwable) {
                // Logs every failure from the steps above, so nothing from this handler reaches
                // processEvent.
                DebugLogger.e(PLUGIN_TAG + " handleOnScanCompletedAction", "failed", e)
            }
        }
    }

    /**
     * Example: if the last event was processed at 10000 ms, one at 10800 gives 800, which is not
     * above 1000, so it is skipped; one at 11001 gives 1001 and is processed. Exactly 1000 ms
     * apart is also skipped, because the comparison is strict.
     */
    private fun shouldProcessNewEvent(): Boolean {
        return if (lastProcessedEventTimestamp == null) {
            true
        } else {
            System.currentTimeMillis() - (lastProcessedEventTimestamp ?: Long.MAX_VALUE) > minTimeDifferenceInMillisBetweenEventsProcessing
        }
    }

    /**
     * This is set during construction, so it holds its value before any event arrives, even though
     * it is declared below its first use.
     */
    private val minTimeDifferenceInMillisBetweenEventsProcessing = 1000L //1 sec


    /**
     * Dispatches on the fully qualified class name of the periodic-check event. Any other id is
     * ignored without logging.
     */
    override suspend fun processEvent(
        eventId: String,
        eventModelJson: String,
        inForeground: Boolean,
        eventEmitter: (eventModel: EventContainerModel, isForegroundEventsDataFlow: Boolean) -> Unit
    ) {
        when (eventId) {
            ACCOUNT_PRIVACY.EVT_ON_PERIODIC_CHECK_COMPLETED::class.java.name -> handleOnScanCompletedAction(
                eventModelJson,
                context,
                eventEmitter
            )
        }
    }

    /**
     * Always throws, so callers must not ask this handler whether to forward events to the app.
     */
    override fun shouldSendEventToApp(event: Events, isForegroundEventsDataFlow: Boolean?): Boolean {
        throw IllegalAccessException("AccountPrivacyEventHandler - shouldSendEventToApp - not supported")
    }

    /**
     * Reports support unconditionally, without checking app mode or subscriptions.
     */
    override fun isSupportedEventHandler(): Boolean {
        return true
    }
}
