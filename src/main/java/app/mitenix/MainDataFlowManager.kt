/*
 * Routes each serialized event either live to a Flutter event sink or into offline JSON storage,
 * depending on whether the app side is in the foreground with a sink attached. handleEventDataFlow
 * serializes the event with Moshi, picks the live or stored path, and then passes the JSON on to
 * the handlers controller. The foreground flag, the sink and a one-shot replay flag are state
 * shared by all methods and changed by the switch methods. onAppReadyToReceiveEvents turns
 * foreground on and then replays stored events; switchToBackgroundDataFlow undoes both, so later
 * events are stored again.
 */
package app.mitenix

import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.ServiceCoroutineScope
import com.squareup.moshi.Moshi
import event_handler.EventHandlersController
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.settings.MainOfflineJsonFilesManager

/**
 * MainDataFlowManager
 *
 * Notes: Based on app lifecycle events we decide how to react (send real-time, store offline)
 *
 */

class MainDataFlowManager(
    private val coroutineScope: ServiceCoroutineScope,
    private val jsonFilesManager: MainOfflineJsonFilesManager,
    private val eventHandlersController: EventHandlersController,
    private val moshi: Moshi
) {
    private var eventSink: EventChannel.EventSink? = null

    /**
     * True only between switchToForegroundDataFlow and switchToBackgroundDataFlow; it gates both
     * live delivery and the replay of stored events.
     */
    private var foregroundActive = false

    /**
     * Guards against replaying stored events more than once per foreground session; reset to false
     * when going to the background.
     */
    private var storedEventsResumed = false

    // stored events
    fun handleResumeWithStoredEventsData() {
        // Replay needs foreground on and must not have run yet; setting the flag before launching
        // means a second call during the replay does nothing.
        if (foregroundActive && !storedEventsResumed) {
            storedEventsResumed = true
            coroutineScope.launch(Dispatchers.IO) {
                jsonFilesManager.readAndSendEventJsonStrings { eventJson ->
                    eventJson?.let {
                        // Null strings from the reader are skipped, and if the sink has been
                        // cleared meanwhile the string is dropped without error.
                        eventSink?.success(eventJson)
                    }
                }
            }
        }
    }

    // data flow mechanism

    fun handleEventDataFlow(
        eventModel: EventContainerModel,
        shouldNotSendEventToApp: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        // A failed serialization yields null, so the event is logged and is neither sent, stored
        // nor handled.
        val eventJson: String? = try {
            moshi.adapter<EventContainerModel>(EventContainerModel::class.java)
                .toJson(eventModel)
        } catch (e: Exception) {
            DebugLogger.e("$PLUGIN_TAG events delegate", "MainDataFlowManager Error when trying to serialize received event: ${eventModel.event}", e)
            null
        }

        eventJson?.let { json ->
            val eventName = eventModel.event::class.java.name
            // Suppressed events are neither sent nor stored, but they still reach the handlers
            // below.
            if (shouldNotSendEventToApp) {
                DebugLogger.i(
                    PLUGIN_TAG, "$eventName - MainDataFlowManager event data flow - Should Not Send Event To App"
                )
            } else {
                // Both conditions are needed: a foreground state with no sink, or a sink while in
                // the background, falls through to the offline store.
                if (foregroundActive && eventSink != null) {
                    DebugLogger.i(
                        PLUGIN_TAG, "$eventName - MainDataFlowManager event data flow - online"
                    )
                    eventSink?.success(json)
                } else {
                    DebugLogger.i(
                        PLUGIN_TAG, "$eventName - MainDataFlowManager event data flow - offline"
                    )
                    coroutineScope.launch(Dispatchers.IO) {
                        jsonFilesManager.storeEventJsonString(eventName, json)
                    }
                }
            }
            // Runs for every serialized event whichever branch was taken, with the foreground flag
            // as read at this moment.
            eventHandlersController.handleEvent(eventName, json, foregroundActive, eventEmitter)
        } ?: DebugLogger.e("$PLUGIN_TAG events delegate", "MainDataFlowManager Error when trying to handle received event: ${eventModel.event}")
    }

    fun setEventSink(activeEventSink: EventChannel.EventSink?) {
        this.eventSink = activeEventSink
    }

    fun isForegroundActive() = foregroundActive

    /**
     * Constant true, so readiness below depends only on a sink having been set.
     */
    fun isReadyToReceiveEvents() = true

    fun onAppReadyToReceiveEvents() {
        if (isReadyToReceiveEvents() && eventSink != null) {
            // Must come before the replay, since handleResumeWithStoredEventsData does nothing
            // unless foregroundActive is already true.
            switchToForegroundDataFlow()

            handleResumeWithStoredEventsData()
        } else {
            DebugLogger.i(
                PLUGIN_TAG, "MainDataFlowManager onAppReadyToReceiveEvents - not ready: ${isReadyToReceiveEvents()} , ${eventSink}"
            )
        }
    }

    // switches

    fun detachEventSink() {
        clearEventSink()
    }

    fun clearEventSink() {
        eventSink = null
    }

    fun switchToBackgroundDataFlow() {
        foregroundActive = false
        // Resetting here lets the next onAppReadyToReceiveEvents replay stored events again.
        storedEventsResumed = false

        // With the sink gone, events arriving before the next foreground switch take the offline
        // path.
        detachEventSink()
        jsonFilesManager.disable()
        DebugLogger.i(PLUGIN_TAG, "MainDataFlowManager switchToBackgroundDataFlow")
    }

    fun switchToForegroundDataFlow() {
        foregroundActive = true

        /*
            foregroundActive = true -> we can send realtime data to client
           */
        jsonFilesManager.enable()
        DebugLogger.i(PLUGIN_TAG, "MainDataFlowManager switchToEventsForegroundDataFlow")
    }
}
