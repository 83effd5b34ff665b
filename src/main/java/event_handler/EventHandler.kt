/*
 * Declares the contract for each event handler: a capability flag, suspending processing of a JSON
 * event with an emitter callback, and a per-event forwarding check.
 */
package event_handler

import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.sdk.core.Events

interface EventHandler {

    fun isSupportedEventHandler(): Boolean // EventHandler's capabilities

    suspend fun processEvent(
        eventId: String,
        eventModelJson: String,
        inForeground: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    )

    @Throws(IllegalAccessException::class)
    fun shouldSendEventToApp(event: Events, isForegroundEventsDataFlow: Boolean? = null): Boolean

}
