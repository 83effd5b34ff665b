/*
 * Handles push-notification events in the same way as the main events flow: each event is
 * serialized with Moshi, then sent live to a Flutter event sink when the app is in the foreground
 * with a sink attached, or handed to the push-notification offline store otherwise. Serialized
 * events are also passed to the handlers controller, even when delivery to the app is suppressed.
 * Replay of stored notifications happens at most once per foreground session.
 * onAppReadyToReceiveEvents switches to the foreground and then replays, and
 * switchToBackgroundDataFlow clears the sink, the foreground flag and the replay flag together.
 */
package app.mitenix

import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.push.EvrovioPushNotification
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.ServiceCoroutineScope
import com.squareup.moshi.Moshi
import event_handler.EventHandlersController
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.settings.PushNotificationsOfflineJsonFilesManager

/**
 * PushNotificationsDataFlowManager
 *
 * Notes: Based on app lifecycle events we decide how to react (send real-time, store offline)
 *
 */

class PushNotificationsDataFlowManager(
    private val coroutineScope: ServiceCoroutineScope,
    private val jsonFilesManager: PushNotificationsOfflineJsonFilesManager,
    private val eventHandlersController: EventHandlersController,
    private val moshi: Moshi
) {
    /**
     * Null until setEventSink is called and after clearEventSink; every send uses a safe call, so
     * a missing sink just skips the send.
     */
    private var eventSink: EventChannel.EventSink? = null

    private var foregroundActive = false

    /**
     * Set at the start of a replay so repeated ready callbacks in one session do not resend stored
     * notifications.
     */
    private var storedEventsResumed = false

    // stored events
    fun handleResumeWithStoredEventsData() {
        if (foregroundActive && !storedEventsResumed) {
            storedEventsResumed = true
            coroutineScope.launch(Dispatchers.IO) {
                // Runs on the IO dispatcher; each non-null string the store hands back is pushed
                // to whatever sink is set when it arrives.
                jsonFilesManager.readAndSendEventJsonStrings { eventJson ->
                    eventJson?.let {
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
        // On serialization failure the error is logged twice, once here with the exception and
        // once by the elvis branch below.
        val eventJson: String? = try {
            moshi.adapter<EventContainerModel>(EventContainerModel::class.java)
                .toJson(eventModel)
        } catch (e: Exception) {
            DebugLogger.e("$PLUGIN_TAG events delegate", "PushNotificationsDataFlowManager Error when trying to serialize received event: ${eventModel.event}", e)
            null
        }

        // The event name is the JVM class name of the wrapped event and is passed to both the
        // offline store and the handlers.
        eventJson?.let { json ->
            val eventName = eventModel.event::class.java.name
            if (shouldNotSendEventToApp) {
                DebugLogger.i(
                    PLUGIN_TAG, "$eventName - PushNotificationsDataFlowManager event data flow - Should Not Send Event To App"
                )
            } else {
                // Live delivery needs both the foreground flag and a sink; otherwise the JSON is
                // stored for a later replay.
                if (foregroundActive && eventSink != null) {
                    DebugLogger.i(
                        PLUGIN_TAG, "$eventName - PushNotificationsDataFlowManager event data flow - online"
                    )
                    eventSink?.success(json)
                } else {
                    DebugLogger.i(
                        PLUGIN_TAG, "$eventName - PushNotificationsDataFlowManager event data flow - offline"
                    )
                    coroutineScope.launch(Dispatchers.IO) {
                        // Storage is launched without waiting, so handleEventDataFlow returns
                        // before the write finishes.
                        jsonFilesManager.storeEvent(eventName, json)
                    }
                }
            }
            // Called on every path once serialization succeeds, including suppressed and stored
            // events.
            eventHandlersController.handleEvent(eventName, json, foregroundActive, eventEmitter)
        } ?: DebugLogger.e("$PLUGIN_TAG events delegate", "PushNotificationsDataFlowManager Error when trying to handle received event: ${eventModel.event}")
    }

    fun setEventSink(activeEventSink: EventChannel.EventSink?) {
        this.eventSink = activeEventSink
    }

    fun isPushNotificationEvent(event: Events): Boolean {
        // True only for EvrovioPushNotification instances or their subtypes; any other Events type
        // gives false.
        return event is EvrovioPushNotification
    }

    fun isReadyToReceiveEvents() = true

    fun onAppReadyToReceiveEvents() {
        // Since isReadyToReceiveEvents is constant true, only a null sink leads to the not-ready
        // log.
        if (isReadyToReceiveEvents() && eventSink != null) {
            switchToForegroundDataFlow()

            // Relies on the preceding switch having set foregroundActive; reversing these two
            // calls would skip the replay.
            handleResumeWithStoredEventsData()
        } else {
            DebugLogger.i(
                PLUGIN_TAG, "PushNotificationsDataFlowManager onAppReadyToReceiveEvents - not ready: ${isReadyToReceiveEvents()} , ${eventSink}"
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
        storedEventsResumed = false

        detachEventSink()
        // Stays disabled until the next switchToForegroundDataFlow enables it again.
        jsonFilesManager.disable()
        DebugLogger.i(PLUGIN_TAG, "PushNotificationsDataFlowManager switchToBackgroundDataFlow")
    }

    fun switchToForegroundDataFlow() {
        // Only the flag and the store are touched here; the sink must already have been set by
        // setEventSink for live sends to happen.
        foregroundActive = true

        /*
            foregroundActive = true -> we can send realtime data to client
           */
        jsonFilesManager.enable()
        DebugLogger.i(PLUGIN_TAG, "PushNotificationsDataFlowManager switchToEventsForegroundDataFlow")
    }
}
