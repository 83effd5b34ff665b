/*
 * Routes serialized events either straight to a Flutter event sink or into offline JSON storage,
 * and replays stored events once the app signals it is ready. handleEventDataFlow serializes each
 * event with Moshi. It uses the live sink when the foreground flag is set and a sink exists, and
 * otherwise stores the JSON on an IO coroutine. It then passes the JSON to the handlers
 * controller. The foreground flag, the sink and the replay guard are shared mutable fields.
 * onAppReadyToReceiveEvents does nothing unless setForegroundEventsCommunicationParams has already
 * supplied a sink.
 */
package com.lantavia.evrovio.zenlavex.bridge.background_service.controller

import com.squareup.moshi.Moshi

import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.ZenlaVexDataFlowManager
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.ServiceCoroutineScope
import com.lantavia.zenlavex.sdk.commands.SCAM_ALERT

import zenlavex.storage.OfflineJsonFilesManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import io.flutter.plugin.common.EventChannel

import event_handler.EventHandlersController

internal class ZenlaVexDataFlowManagerImpl(
    private val serviceCoroutineScope: ServiceCoroutineScope,
    private val jsonFilesManager: OfflineJsonFilesManager,
    private val eventHandlersController: EventHandlersController,
    private val moshi: Moshi,
) : ZenlaVexDataFlowManager {
    // event params
    private var eventsEventSink: EventChannel.EventSink? = null

    /**
     * Set only by switchToEventsForegroundDataFlow and cleared by switchToBackgroundDataFlow, this
     * flag decides between live sending and storing.
     */
    private var isForegroundEventsDataFlow = false

    /**
     * Guards handleResumeWithStoredEventsData so stored events are replayed at most once per
     * foreground period; it is reset when switching to background.
     */
    private var isAlreadySendingStoredEvents = false

    private fun resetAllForegroundCommunicationParams() {
        resetForegroundEventsCommunicationParams()
    }

    private fun resetForegroundEventsCommunicationParams() {
        eventsEventSink = null
    }

    override fun handleEventDataFlow(
        eventModel: EventContainerModel,
        shouldNotSendEventToApp: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        // The event's runtime class name is the type key for both file storage and handler
        // dispatch.
        val eventClassType = eventModel.event.javaClass.name
        val eventModelJson = try {
            moshi.adapter(EventContainerModel::class.java).toJson(eventModel)
        } catch (e: Exception) {
            DebugLogger.e(
                "$PLUGIN_TAG events delegate",
                ("ZenlaVexDataFlowManager Error when trying to serialize received event: ${eventModel.event}"),
                e
            )
            // When serialization fails, the event is not sent, stored or handled; only the error
            // branch below logs it.
            null
        }

        if (eventModelJson != null) {
            // Suppressed events skip delivery and storage but still reach the handlers controller
            // below.
            if (shouldNotSendEventToApp) {
                DebugLogger.i(
                    PLUGIN_TAG,
                    eventClassType + " - ZenlaVexDataFlowManager event data flow - Should Not Send Event To App"
                )
            } else {
                // Both checks matter: the flag can be true while the sink is null, for example
                // after setForegroundEventsCommunicationParams(null), and then the event is stored
                // instead.
                if (isForegroundEventsDataFlow && eventsEventSink != null) { // event online
                    DebugLogger.i(
                        PLUGIN_TAG,
                        "$eventClassType - event data flow - online"
                    )
                    eventsEventSink?.success(eventModelJson)
                } else {
                    DebugLogger.i(
                        PLUGIN_TAG,
                        "$eventClassType - ZenlaVexDataFlowManager event data flow - offline"
                    )
                    // Storage runs asynchronously, so this method returns before the file is
                    // written.
                    serviceCoroutineScope.launch(Dispatchers.IO) {
                        // store file in background
                        jsonFilesManager.storeEventJsonString(eventClassType, eventModelJson)
                    }
                }
            }

            // event handling
            eventHandlersController.handleEvent(
                eventClassType,
                eventModelJson,
                isForegroundEventsDataFlow,
                eventEmitter
            )
        } else {
            DebugLogger.e(
                "$PLUGIN_TAG events delegate",
                "ZenlaVexDataFlowManager Error when trying to handle received event: ${eventModel.event}"
            )
        }
    }

    override fun isForegroundEventsDataFlow(): Boolean {
        return isForegroundEventsDataFlow
    }

    /**
     * Only the notification and SMS scam alert events are flagged for the dedicated flow.
     */
    override fun needsRedirectToDedicatedDataFlow(event: Events): Boolean {
        return event is SCAM_ALERT.EVT_ON_NOTIFICATION_ALERT ||
                event is SCAM_ALERT.EVT_ON_SMS_ALERT
    }

    override fun onAppReadyToReceiveEvents() {
        // Without a sink the manager does not switch to foreground, so events keep going to
        // storage.
        if (!isSupportedDataFlow() || eventsEventSink == null) {
            DebugLogger.i(
                PLUGIN_TAG,
                "ZenlaVexDataFlowManager onAppReadyToReceiveEvents - not ready: ${isSupportedDataFlow()} , $eventsEventSink"
            )
            return
        }

        // Switching first sets the flag that the replay check inside
        // handleResumeWithStoredEventsData requires.
        switchToEventsForegroundDataFlow()
        handleResumeWithStoredEventsData()
    }

    override fun setForegroundEventsCommunicationParams(
        activeEventSink: EventChannel.EventSink?
    ) {
        eventsEventSink = activeEventSink
    }

    override fun switchToBackgroundDataFlow() {
        isForegroundEventsDataFlow = false
        isAlreadySendingStoredEvents = false

        // Clears the sink, so a later onAppReadyToReceiveEvents returns early until a new sink is
        // set.
        resetAllForegroundCommunicationParams()
        jsonFilesManager.disable()

        DebugLogger.i(
            PLUGIN_TAG,
            "ZenlaVexDataFlowManager switchToBackgroundDataFlow"
        )
    }

    override fun switchToEventsForegroundDataFlow() {
        isForegroundEventsDataFlow = true

        jsonFilesManager.enable()
        DebugLogger.i(
            PLUGIN_TAG,
            "ZenlaVexDataFlowManager switchToEventsForegroundDataFlow"
        )
    }

    override fun handleResumeWithStoredEventsData() {
        // Replay needs foreground mode and runs only once until switchToBackgroundDataFlow clears
        // the guard.
        if (isForegroundEventsDataFlow && !isAlreadySendingStoredEvents) {
            isAlreadySendingStoredEvents = true
            serviceCoroutineScope.launch(Dispatchers.IO) {
                // Each non-null stored string goes to the sink current at that moment; if the sink
                // has been cleared by then, nothing is sent for that string.
                jsonFilesManager.readAndSendEventJsonStrings { storedEventJson ->
                    storedEventJson?.let {
                        eventsEventSink?.success(storedEventJson)
                    }
                }
            }
        }
    }

    /**
     * Always true, so onAppReadyToReceiveEvents is gated only by the presence of a sink.
     */
    override fun isSupportedDataFlow() = true
}
