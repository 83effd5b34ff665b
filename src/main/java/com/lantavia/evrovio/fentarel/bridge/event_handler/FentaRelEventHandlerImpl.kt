/*
 * Turns blocked-domain events from the web protection SDK into an in-app notification and an
 * Android system notification. processEvent passes only the blocked-domain event ID to
 * handleDomainBlockedAction. Under a mutex, that method parses the JSON container, drops a repeat
 * of the same domain within one second, records the new payload and hands it to
 * createOrUpdateFentaRelDomainBlockedNotification. That method reads the notification settings,
 * emits the payload in-app and builds the system notification, which the caller then shows. The
 * last processed payload is the only mutable state, and it is read and written only while the
 * mutex is held.
 */
package com.lantavia.evrovio.fentarel.bridge.event_handler

import android.app.Notification
import android.content.Context
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.FentaRelSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.FentaRelEventHandler
import com.lantavia.evrovio.framework.EvrovioNotificationsManager
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.createNotification
import com.lantavia.evrovio.util.createNotificationPendingIntent
import settings2.FeatureSettingsProvider
import com.lantavia.evrovio.fentarel.internal.model.notifications.FentaRelDomainBlockedNotificationPayload
import notifications3.InAppNotificationEmitter
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION.EVT_DOMAIN_BLOCKED
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION.EVT_ON_STATUS_CHANGE
import com.squareup.moshi.Moshi
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * settingsService must also implement FeatureSettingsProvider, because the notification builder
 * casts it to that type.
 */
internal class FentaRelEventHandlerImpl(
    private val context: Context,
    private val moshi: Moshi,
    private val settingsService: FentaRelSettingsService,
    private val evrovioNotificationsManager: EvrovioNotificationsManager,
    private val inAppNotificationsManager: InAppNotificationEmitter
) : FentaRelEventHandler {
    /**
     * Both status-change and blocked-domain events are accepted here, but processEvent acts only
     * on the blocked-domain one.
     */
    override fun isSupportedEvrovioSdkEvent(event: Events): Boolean {
        return event is EVT_DOMAIN_BLOCKED || event is EVT_ON_STATUS_CHANGE
    }

    override suspend fun processEvent(
        eventId: String,
        eventModelJson: String,
        inForeground: Boolean,
        eventEmitter: (EventContainerModel, showForegroundDialogIfAppsAreOpened: Boolean) -> Unit
    ) {
        // The ID is compared with the fully qualified class name of EVT_DOMAIN_BLOCKED. Any other
        // ID, including the status-change one, falls through with no effect, and inForeground is
        // not used.
        if (eventId == EVT_DOMAIN_BLOCKED::class.java.name) {
            handleDomainBlockedAction(eventModelJson, context, eventEmitter)
        }
    }

    /**
     * Always throws IllegalAccessException, so callers must not route events through this method.
     * The same holds for shouldSendEventToApp below.
     */
    @Throws(IllegalAccessException::class)
    override fun transformEventAndWrapWithEventContainerModel(event: Events): EventContainerModel? {
        throw IllegalAccessException("FentaRelEventHandler - transformEventAndWrapWithEventContainerModel - not supported")
    }

    @Throws(IllegalAccessException::class)
    override fun shouldSendEventToApp(event: Events, isForegroundEventsDataFlow: Boolean?): Boolean {
        throw IllegalAccessException("FentaRelEventHandler - shouldSendEventToApp - not supported")
    }

    override fun isSupportedEventHandler(): Boolean {
        return true
    }

    /**
     * Returns the system notification paired with the notification ID from the settings. It
     * returns null when the domain-blocked notification settings are absent or createNotification
     * yields null. The in-app emission happens before the system notification is built, so it
     * still occurs in the second case.
     */
    private fun createOrUpdateFentaRelDomainBlockedNotification(
        context: Context,
        notificationPayload: FentaRelDomainBlockedNotificationPayload,
        eventEmitter: (EventContainerModel, showForegroundDialogIfAppsAreOpened: Boolean) -> Unit
    ): Pair<Notification, Int>? {
        // The cast throws ClassCastException if the service is not a FeatureSettingsProvider; the
        // catch in handleDomainBlockedAction logs it.
        val settings = (settingsService as FeatureSettingsProvider).settings
        val domainBlockedNotificationSettings = settings.domainBlockedNotificationSettings
            ?: run {
                DebugLogger.e(
                    "$PLUGIN_TAG createOrUpdateFentaRelDomainBlockedNotification",
                    "failed - notification settings not available"
                )
                return null
            }

        // The domain payload is serialized to JSON and nested in a generic NotificationPayload,
        // stamped with the current time as a string.
        val payload = NotificationPayload(
            notificationId = domainBlockedNotificationSettings.id,
            creationTimestamp = System.currentTimeMillis().toString(),
            jsonData = moshi.adapter(FentaRelDomainBlockedNotificationPayload::class.java)
                .toJson(notificationPayload)
        )
        // The whole payload is serialized again so the tap intent carries it. The settings message
        // is a format string whose first placeholder receives the domain: "%s was blocked" with
        // example.com gives "example.com was blocked".
        val payloadJson = moshi.adapter(NotificationPayload::class.java).toJson(payload)

        // emit to the app
        inAppNotificationsManager.emitNotification(payload, eventEmitter)

        // create Android local notification
        return createNotification(
            context = context,
            notificationTitle = domainBlockedNotificationSettings.title,
            notificationMessage = String.format(
                domainBlockedNotificationSettings.message,
                notificationPayload.domain
            ),
            notificationIconResName = domainBlockedNotificationSettings.iconResName,
            notificationIconResDefType = domainBlockedNotificationSettings.iconResDefType,
            channelSettings = domainBlockedNotificationSettings.channelSettings,
            pendingIntent = createNotificationPendingIntent(
                context = context,
                requestCode = 100,
                notificationPayloadJson = payloadJson
            ),
            notificationPriority = 1,
            channelImportance = 5
        )?.let { notification -> Pair(notification, domainBlockedNotificationSettings.id) }
    }

    /**
     * Holds the last handled payload, which shouldProcessNewDomainBlockedEvent compares against to
     * suppress repeats.
     */
    private var lastProcessedDomainBlockedPayload: FentaRelDomainBlockedNotificationPayload? =
        null
    /**
     * Makes concurrent events check and update lastProcessedDomainBlockedPayload one at a time.
     */
    private val mutex = Mutex()

    private suspend fun handleDomainBlockedAction(
        eventModelJson: String,
        context: Context,
        eventEmitter: (EventContainerModel, showForegroundDialogIfAppsAreOpened: Boolean) -> Unit
    ) {
        // withLock is inline, so each return below leaves the whole method, and the lock is
        // released on the way out.
        mutex.withLock {
            try {
                // A JSON null yields null and ends handling silently. Malformed JSON throws and is
                // logged by the catch.
                val model = moshi.adapter(EventContainerModel::class.java)
                    .fromJson(eventModelJson) ?: return

                val event = model.event

                // The cast throws if the container holds another event type, and the catch logs
                // it.
                if (shouldProcessNewDomainBlockedEvent(event as EVT_DOMAIN_BLOCKED).not()) {
                    DebugLogger.i(
                        "$PLUGIN_TAG handleFentaRelDomainBlockedAction",
                        "skipping handling duplicate event: $eventModelJson"
                    )
                    return
                }

                // The payload is recorded before the notification is built, so the one-second
                // suppression applies even when building fails.
                lastProcessedDomainBlockedPayload = event.let {
                    FentaRelDomainBlockedNotificationPayload(
                        domain = it.domain,
                        threats = it.threats,
                        timestamp = System.currentTimeMillis()
                    )
                }

                // A null from the builder ends handling without showing anything.
                lastProcessedDomainBlockedPayload?.let { eventPayload ->
                    val (notification, notificationId) =
                        createOrUpdateFentaRelDomainBlockedNotification(
                            context = context,
                            notificationPayload = eventPayload,
                            eventEmitter = eventEmitter
                        ) ?: return

                    evrovioNotificationsManager.attemptShowNotification(
                        context = context,
                        notification = notification,
                        notificationId = notificationId
                    )

                } ?: return
            } catch (t: Throwable) {
                // Every failure inside the lock is logged and not rethrown, so this method does
                // not propagate failures to processEvent.
                DebugLogger.e("$PLUGIN_TAG handleFentaRelDomainBlockedAction", "failed", t)
            }
        }
    }

    /**
     * Returns false only for the same domain as the last processed event within the window. For
     * example, with the last event at 10000 ms, a same-domain event at 10800 gives 800 and is
     * skipped, while one at 11200 gives 1200 and is processed. A different domain is always
     * processed.
     */
    private fun shouldProcessNewDomainBlockedEvent(event: EVT_DOMAIN_BLOCKED): Boolean {
        if (lastProcessedDomainBlockedPayload != null && lastProcessedDomainBlockedPayload!!.domain == event.domain) {
            val timeDifferenceFromLast = System.currentTimeMillis() -
                    (lastProcessedDomainBlockedPayload?.timestamp ?: Long.MAX_VALUE)
            if (timeDifferenceFromLast <= minTimeDifferenceInMillisBetweenEventsProcessing) {
                return false
            }
        }
        return true
    }

    /**
     * Suppression window in milliseconds. A gap exactly equal to it still counts as a duplicate,
     * because the check uses <=.
     */
    private val minTimeDifferenceInMillisBetweenEventsProcessing: Long = 1000
}
