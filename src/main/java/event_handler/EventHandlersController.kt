/*
 * Fans each incoming event out to every registered handler whose capability flag is set, giving
 * each handler its own coroutine on the shared service scope. Handlers without the flag are only
 * logged, and handleEvent returns without waiting for any processing to finish.
 */
package event_handler

import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.ServiceCoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EventHandlersController(
    private val eventHandlers: List<EventHandler>,
    private val serviceCoroutineScope: ServiceCoroutineScope
) {

    internal fun handleEvent(
        eventId: String,
        eventModelJson: String,
        inForeground: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        DebugLogger.d(
            PLUGIN_TAG,
            "EventHandlersController handleEvent $eventId, inForeground $inForeground"
        )

        eventHandlers.forEach { eventHandler ->
            if (eventHandler.isSupportedEventHandler()) {
                // Each launch runs separately on the default dispatcher, so handlers may run
                // concurrently and finish in any order relative to each other and to later events.
                serviceCoroutineScope.launch(Dispatchers.Default) {
                    eventHandler.processEvent(eventId, eventModelJson, inForeground, eventEmitter)
                }
            } else {
                DebugLogger.d(PLUGIN_TAG, "EventHandlersController - unsupported event handler: $eventHandler")
            }
        }
    }
}
