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
        // The event is always non-sticky; the flag below must match isSticky here.
        val eventContainerModel = EventContainerModel(
            isSticky = false,
            timeStamp = System.currentTimeMillis(),
            opEventPayload = event,
        )
        eventEmitter(eventContainerModel, false)
    }
}
