package app.mitenix

import com.squareup.moshi.Moshi
import com.lantavia.evrovio.model.OPEventSubscriptionChanged
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.sdk.melnorex.ACCOUNT
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.ServiceCoroutineScope
import app.settings.UserAccountOfflineJsonFilesManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import io.flutter.plugin.common.EventChannel.EventSink
import event_handler.EventHandlersController

/**
 * Class used to manage the EVROVIO account events and how they are sent to the Flutter client
 */
class UserMiteNixManager(
    val serviceCoroutineScope: ServiceCoroutineScope,
    private val jsonFilesManager: UserAccountOfflineJsonFilesManager,
    val eventHandlersController: EventHandlersController,
    val moshi: Moshi
) {
    private var foregroundActive = false
    private var eventSink: EventSink? = null

    /**
     * Ensures stored events are replayed only once per foreground period. It is cleared when
     * switching to the background.
     */
    private var wasAskedToResumeEvents = false

    fun setEventSink(activeEventSink: EventSink?) {
        eventSink = activeEventSink
    }

    /**
     * Check if we are able handle the event
     */
    fun canReceiveEvents(): Boolean {
        // Always true, so readiness in onAppReadyToReceiveEvents depends only on an attached event
        // sink.
        return true
    }

    /**
     * Called by the client app once the frontend
     * indicates it is ready to handle events
     */
    fun onAppReadyToReceiveEvents() {
        if(canReceiveEvents() && eventSink != null) {
            // Foreground must be set first, because resumeWithStoredEvents does nothing unless
            // foregroundActive is true.
            switchToForegroundDataFlow()
            resumeWithStoredEvents()
        }
        else {
            DebugLogger.i(PLUGIN_TAG, "UserMiteNixManager onAppReadyToReceiveEvents - not ready: " +
                "${canReceiveEvents()} , $eventSink")
        }
    }

    /**
     * Check if the account event is one of the events that are forwarded.
     */
    fun shouldForwardEvent(event: Events): Boolean {
       // Only these three event types are forwarded, and all others return false.
       if (event is OPEventSubscriptionChanged) {
           return true
       }
        if (event is ACCOUNT.EVT_WRONG_CREDENTIALS) {
            return true
        }
        if (event is ACCOUNT.EVT_SUBSCRIPTION_CHANGED) {
            return true
        }
        return false
    }

    /**
     * This is the data flow.
     * We either send the even to the foreground flutter application
     * or write it to a file to be read by background tasks.
     */
    fun dispatchEvent(eventModel: EventContainerModel, shouldNotSendEventToApp: Boolean, eventEmitter: (EventContainerModel, Boolean) -> Unit) {
        val eventModelJson = try {
            moshi.adapter(EventContainerModel::class.java).toJson(eventModel)
        } catch (e: Exception) {
            DebugLogger.e(PLUGIN_TAG + " events delegate", "UserMiteNixManager Error when trying to serialize received event: " + eventModel.event, e)
            null
        }

        // An event that fails to serialize is dropped: it is not sent, not stored and not passed
        // to the handlers.
        if (eventModelJson == null) {
            DebugLogger.e(PLUGIN_TAG + " events delegate", "UserMiteNixManager Error when trying to handle received event: " + eventModel.event)
            return
        }

        // The class name is passed as the event name to both storage and the handlers controller.
        val eventName= eventModel.event::class.java.name

        // 1. Send the event serialised to JSON to the Flutter App,
        //    or store it while the app is not in the foreground.
        if (!shouldNotSendEventToApp) {
            // Without a sink, even in the foreground, the event is stored rather than lost.
            if (foregroundActive && eventSink != null) {
                DebugLogger.i(PLUGIN_TAG, "$eventName - UserMiteNixManager event data flow - online")
                eventSink?.success(eventModelJson)
            }
            else {
                DebugLogger.i(PLUGIN_TAG, "$eventName - UserMiteNixManager event data flow - offline")
                // The file write runs on the IO dispatcher, so dispatchEvent does not wait for it.
                serviceCoroutineScope.launch(Dispatchers.IO) {
                    jsonFilesManager.storeEvent(eventName, eventModelJson)
                }
            }
        }
        else {
            DebugLogger.i(PLUGIN_TAG, "$eventName - UserMiteNixManager event data flow - Should Not Send Event To App")
        }

        // 2. Also notify the event handlers controller
        eventHandlersController.handleEvent(eventName, eventModelJson, foregroundActive, eventEmitter)
    }

    fun switchToBackgroundDataFlow() {

        foregroundActive = false

        // Lets the next foreground session replay stored events again.
        wasAskedToResumeEvents = false
        detachEventSink()

        jsonFilesManager.disable()
        DebugLogger.i(PLUGIN_TAG, "UserMiteNixManager switchToBackgroundDataFlow")
    }

    fun switchToForegroundDataFlow() {

        foregroundActive = true

        jsonFilesManager.enable()

        DebugLogger.i(PLUGIN_TAG, "UserMiteNixManager switchToEventsForegroundDataFlow")
    }

    fun detachEventSink() {
        clearEventSink()
    }

    fun clearEventSink() {
        eventSink = null
    }

    /**
     * Get stored events by the EVROVIO engine, and send them to the Flutter application.
     */
    fun resumeWithStoredEvents() {

        if (foregroundActive && !wasAskedToResumeEvents) {
            wasAskedToResumeEvents = true

            serviceCoroutineScope.launch(Dispatchers.IO) {
                // Null entries are skipped, and each JSON string goes to whatever sink is attached
                // when it is read.
                jsonFilesManager.readAndSendEventJsonStrings { eventJson ->
                    eventJson?.let { json ->
                        eventSink?.success(json)
                    }

                }
            }
        }
    }
}
