/*
 * Decodes push notification JSON and routes it by payload type to one of two notification
 * managers, passing the emitter callback along. processEvent accepts only the push class name as
 * id, and handlePushAction then parses under a mutex and branches on event type, then notification
 * type. The SDK-facing methods wrap events with the current time and forward only foreground
 * pushes outside the plain notification topic.
 */
package event_handler

import com.lantavia.evrovio.bridge.sdkmodules.event_handler.PushNotificationEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.notifications.CommonNotificationManager
import com.lantavia.evrovio.bridge.sdkmodules.notifications.ManagementNotificationManager
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.push.EvrovioPushNotification
import com.lantavia.evrovio.model.push.PushPayloadEventType
import com.lantavia.evrovio.model.push.PushPayloadNotificationType
import com.lantavia.evrovio.model.push.PushPayloadTopicType
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.squareup.moshi.Moshi
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PushNotificationEventHandlerImpl(
    private val moshi: Moshi,
    private val commonNotificationManager: CommonNotificationManager,
    private val managementNotificationManager: ManagementNotificationManager,
) : PushNotificationEventHandler {

    /**
     * Serializes handlePushAction, because the controller can launch several processEvent calls at
     * once on the default dispatcher.
     */
    private val mutex = Mutex()

    /**
     * @param[eventModelJson] json representation of a notification
     */
    private suspend fun handlePushAction(
        eventModelJson: String,
        eventEmitter: (EventContainerModel, inForegroundDataFlow: Boolean) -> Unit
    ) {
        mutex.withLock {
            try {
                val moshiAdapter = moshi.adapter(EventContainerModel::class.java)
                // A null fromJson result or a container with no event yields null, which fails the
                // type check below; malformed JSON throws and is caught below.
                val event = moshiAdapter.fromJson(eventModelJson)?.event
                if (event !is EvrovioPushNotification) {
                    DebugLogger.w(PLUGIN_TAG, "handlePushAction - failed to parse json: $eventModelJson")
                    // This return exits handlePushAction from inside withLock, which still
                    // releases the mutex.
                    return
                }

                // The new-device check comes first, so a new-device payload goes to the common
                // manager even when its notificationType is NCC.
                if (event.appFields.event == PushPayloadEventType.NEW_DEVICE.type) {
                    commonNotificationManager.handleCommonPushNotifications(event, eventEmitter)
                } else if (
                    event.appFields.notificationParams?.notificationType == PushPayloadNotificationType.NCC.type
                ) {
                    // When the management manager reports no support, an NCC push is dropped
                    // without any log.
                    if (managementNotificationManager.isSupportedNotificationManager()) {
                        managementNotificationManager.handleManagementPushNotifications(event, eventEmitter)
                    }
                } else {
                    DebugLogger.w(
                        PLUGIN_TAG,
                        "Found unsupported notificationType: ${event.appFields.notificationParams?.notificationType}"
                    )
                }
            } catch (error: Throwable) {
                // Failures from parsing or from either manager are logged and not rethrown to the
                // launching coroutine.
                DebugLogger.e("$PLUGIN_TAG handlePushAction", "failed", error)
            }
        }
    }

    override fun isSupportedEventHandler(): Boolean {
        return true
    }

    override suspend fun processEvent(
        eventId: String,
        eventModelJson: String,
        inForeground: Boolean,
        eventEmitter: (EventContainerModel, inForegroundDataFlow: Boolean) -> Unit
    ) {
        // eventId must equal the fully qualified class name of EvrovioPushNotification. Any other id
        // is ignored.
        if (eventId == EvrovioPushNotification::class.java.name) {
            handlePushAction(eventModelJson, eventEmitter)
        }
    }

    override fun isSupportedEvrovioSdkEvent(event: Events): Boolean {
        return event is EvrovioPushNotification
    }

    override fun transformEventAndWrapWithEventContainerModel(event: Events): EventContainerModel? {
        // Wraps any event with the current wall-clock time in milliseconds, whatever its type.
        return EventContainerModel(timestamp = System.currentTimeMillis(), event = event)
    }

    /**
     * A null flag counts as background: null with any topic gives false, while true with a topic
     * other than the notification topic gives true.
     */
    private fun shouldForwardPush(
        pushNotification: EvrovioPushNotification,
        isForegroundEventsDataFlow: Boolean?
    ): Boolean {
        // Forward only foreground pushes whose topic is not the plain notification topic
        return (isForegroundEventsDataFlow ?: false) &&
                pushNotification.appFields.topic != PushPayloadTopicType.NOTIFICATION.type
    }

    override fun shouldSendEventToApp(event: Events, isForegroundEventsDataFlow: Boolean?): Boolean {
        // Throws ClassCastException for any event that is not a push. Check
        // isSupportedEvrovioSdkEvent first.
        return shouldForwardPush(event as EvrovioPushNotification, isForegroundEventsDataFlow)
    }

}
