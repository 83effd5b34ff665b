/*
 * Wraps a notification payload in an event container stamped with the current wall-clock
 * milliseconds. It then hands the container to a caller-supplied emitter callback, so this class
 * keeps no state and leaves delivery to the caller.
 */
package notifications3

import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.in_app_notifications.events.OPInAppNotificationPayloadEvent
import com.lantavia.evrovio.model.notifications.NotificationPayload

class InAppNotificationEmitter {
    fun emitNotification(
        payload: NotificationPayload,
        eventEmitter: (
            eventContainerModel: EventContainerModel,
            isSticky: Boolean,
        ) -> Unit,
    ) {
        val event = OPInAppNotificationPayloadEvent(payload)
        // The event is always non-sticky: the flag passed to eventEmitter below is false.
        val eventContainerModel = EventContainerModel(
            timestamp = System.currentTimeMillis(),
            event = event,
        )
        eventEmitter(eventContainerModel, false)
    }
}
