package com.lantavia.evrovio.bridge.sdkmodules.background_service.controller

import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.sdk.core.Events
import io.flutter.plugin.common.EventChannel

/**
 * Dedicated event flow of the BelbeDex module. ForegroundAndBackgroundDataFlowManager hands it the
 * events it claims (needsRedirectToDedicatedDataFlow); they go to the foreground sink while Dart
 * listens and the app is ready, otherwise they are stored and replayed later.
 */
interface BelbeDexDataFlowManager {
    fun isSupportedDataFlow(): Boolean

    fun needsRedirectToDedicatedDataFlow(event: Events): Boolean

    fun handleEventDataFlow(
        eventModel: EventContainerModel,
        shouldNotSendEventToApp: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    )

    fun isForegroundEventsDataFlow(): Boolean

    fun onAppReadyToReceiveEvents()

    fun setForegroundEventsCommunicationParams(activeEventSink: EventChannel.EventSink?)

    fun switchToBackgroundDataFlow()

    fun switchToEventsForegroundDataFlow()

    fun handleResumeWithStoredEventsData()
}
