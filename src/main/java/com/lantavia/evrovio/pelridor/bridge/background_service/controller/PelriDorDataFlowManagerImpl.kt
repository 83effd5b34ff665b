/*
 * Routes each incoming event either live to the Flutter event sink or into the offline store, and
 * then always hands it to the event handlers. The foreground flag, the sink and the replay guard
 * are shared across calls. The foreground flag and the sink together decide live versus offline
 * delivery. The expected order is setForegroundEventsCommunicationParams, then
 * onAppReadyToReceiveEvents, which switches to the foreground flow and replays stored events once.
 * switchToBackgroundDataFlow clears the sink and the replay guard, so later events go to storage
 * again.
 */
package com.lantavia.evrovio.pelridor.bridge.background_service.controller

import com.squareup.moshi.Moshi

import com.lantavia.pelridor.sdk.commands.APP_ANOMALY
import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.OfflineEventsStore
import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.PelriDorDataFlowManager
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.ServiceCoroutineScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import io.flutter.plugin.common.EventChannel

import event_handler.EventHandlersController

/**
 * The other modules' dedicated data flows (chat protection, antimalware) are this one under their
 * own name, offline files and redirected events.
 */
internal open class PelriDorDataFlowManagerImpl(
    protected val serviceCoroutineScope: ServiceCoroutineScope,
    private val jsonFilesManager: OfflineEventsStore,
    private val eventHandlersController: EventHandlersController,
    protected val moshi: Moshi,
    private val name: String = "PelriDorDataFlowManager"
) : PelriDorDataFlowManager {

    /**
     * Live delivery needs this flag to be true and a non-null sink; with either one missing,
     * events are written to the offline store instead.
     */
    private var isForegroundEventsDataFlow = false
    private var eventsEventSink: EventChannel.EventSink? = null
    /**
     * Set on the first replay and cleared only by switchToBackgroundDataFlow, so stored events are
     * replayed at most once per foreground session.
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
        // If serialization fails, the error is logged and the event is dropped entirely: it is not
        // sent, not stored and not passed to the handlers.
        val eventJsonString: String? = try {
            val eventModelAdapter = moshi.adapter(EventContainerModel::class.java)
            eventModelAdapter.toJson(eventModel)
        } catch (e: Exception) {
            DebugLogger.e("$PLUGIN_TAG events delegate", "$name Error when trying to serialize received event: ${eventModel.event}", e)
            null
        }
        if (eventJsonString == null) {
            DebugLogger.e("$PLUGIN_TAG events delegate", "$name Error when trying to handle received event: ${eventModel.event}")
            return
        }
        // The runtime class name of the wrapped event is the key for both offline storage and
        // handler dispatch.
        val eventName = eventModel.event::class.java.name

        if (!shouldNotSendEventToApp) {
            if (isForegroundEventsDataFlow && eventsEventSink != null) {
                DebugLogger.i(PLUGIN_TAG, "$eventName - $name event data flow - online")
                eventsEventSink?.success(eventJsonString)
            } else {
                DebugLogger.i(PLUGIN_TAG, "$eventName - $name event data flow - offline")
                // The write runs on the IO dispatcher in the service scope and is not awaited, so
                // the caller returns before the event is stored.
                serviceCoroutineScope.launch(Dispatchers.IO) {
                    jsonFilesManager.storeEventJsonString(eventName, eventJsonString)
                }
            }
        } else {
            DebugLogger.i(PLUGIN_TAG, "$eventName - $name event data flow - Should Not Send Event To App")
        }

        // Handlers run for every event that serialized, even when shouldNotSendEventToApp is true,
        // and they receive the current foreground flag.
        eventHandlersController.handleEvent(eventName, eventJsonString, isForegroundEventsDataFlow, eventEmitter)
    }

    // ===== Events Handling
    override fun handleResumeWithStoredEventsData() {
        if (!isForegroundEventsDataFlow) {
            // not in an active foreground events data flow;
            return
        }
        if (isAlreadySendingStoredEvents) {
            // prevent multiple sends of the stored events;
            return
        }
        isAlreadySendingStoredEvents = true

        // The sink is read when the callback fires, so if the flow has switched to background by
        // then, the sink is null and the array is not delivered; a null array is also skipped.
        serviceCoroutineScope.launch(Dispatchers.IO) {
            // read and send stored events;
            jsonFilesManager.readAndSendEventJsonStrings { eventsArray ->
                if (eventsArray != null) {
                    eventsEventSink?.success(eventsArray)
                }
            }
        }
    }

    override fun isForegroundEventsDataFlow(): Boolean {
        return isForegroundEventsDataFlow
    }

    /**
     * Only APP_ANOMALY.EVT_ALERT returns true; every other event stays in this flow.
     */
    override fun needsRedirectToDedicatedDataFlow(event: Events): Boolean {
        if (event is APP_ANOMALY.EVT_ALERT) {
            return true
        }
        return false
    }

    override fun onAppReadyToReceiveEvents() {
        // when the event sink is available, switch to the foreground events data flow and send the
        // events stored by the offline json files manager.
        if (isSupportedDataFlow() && eventsEventSink != null) {
            switchToEventsForegroundDataFlow()
            handleResumeWithStoredEventsData()
        } else {
            DebugLogger.i(PLUGIN_TAG, "$name onAppReadyToReceiveEvents - not ready: ${isSupportedDataFlow()} , $eventsEventSink")
        }
    }

    /**
     * Only stores the sink and does not change the flow; onAppReadyToReceiveEvents must follow for
     * events to go live.
     */
    override fun setForegroundEventsCommunicationParams(activeEventSink: EventChannel.EventSink?) {
        eventsEventSink = activeEventSink
    }

    override fun switchToBackgroundDataFlow() {
        isForegroundEventsDataFlow = false
        isAlreadySendingStoredEvents = false
        // clean foreground communication params
        resetAllForegroundCommunicationParams()
        // Runs after the sink is cleared, so no live send can happen once the offline store is
        // disabled.
        jsonFilesManager.disable()
        DebugLogger.i(PLUGIN_TAG, "$name switchToBackgroundDataFlow")
    }

    override fun switchToEventsForegroundDataFlow() {
        isForegroundEventsDataFlow = true
        jsonFilesManager.enable()
        DebugLogger.i(PLUGIN_TAG, "$name switchToEventsForegroundDataFlow")
    }

    /**
     * Because this is constant, readiness in onAppReadyToReceiveEvents depends on the sink alone.
     */
    override fun isSupportedDataFlow(): Boolean {
        return true
    }
}
