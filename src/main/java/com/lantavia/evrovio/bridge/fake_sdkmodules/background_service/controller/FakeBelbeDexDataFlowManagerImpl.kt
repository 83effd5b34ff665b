package com.lantavia.evrovio.bridge.fake_sdkmodules.background_service.controller

import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.BelbeDexDataFlowManager
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import io.flutter.plugin.common.EventChannel

/**
 * Used in place of BelbeDexDataFlowManager when that module is missing. Callers check
 * isSupportedDataFlow first; it returns false and claims no event. onAppReadyToReceiveEvents,
 * which the main data flow calls on every manager, does nothing. Every other member throws
 * IllegalAccessException.
 */
internal class FakeBelbeDexDataFlowManagerImpl : BelbeDexDataFlowManager {
    override fun isSupportedDataFlow(): Boolean {
        DebugLogger.w(PLUGIN_TAG, "FakeBelbeDexDataFlowManagerImpl - isSupportedDataFlow - trying to access missing module - silent")
        return false
    }

    override fun needsRedirectToDedicatedDataFlow(event: Events): Boolean = false

    override fun handleEventDataFlow(
        eventModel: EventContainerModel,
        shouldNotSendEventToApp: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        throw IllegalAccessException("FakeBelbeDexDataFlowManagerImpl - handleEventDataFlow - trying to access missing module")
    }

    override fun isForegroundEventsDataFlow(): Boolean {
        throw IllegalAccessException("FakeBelbeDexDataFlowManagerImpl - isForegroundEventsDataFlow - trying to access missing module")
    }

    override fun onAppReadyToReceiveEvents() {
        DebugLogger.w(PLUGIN_TAG, "FakeBelbeDexDataFlowManagerImpl - onAppReadyToReceiveEvents - trying to access missing module - silent")
    }

    override fun setForegroundEventsCommunicationParams(activeEventSink: EventChannel.EventSink?) {
        throw IllegalAccessException("FakeBelbeDexDataFlowManagerImpl - setForegroundEventsCommunicationParams - trying to access missing module")
    }

    override fun switchToBackgroundDataFlow() {
        throw IllegalAccessException("FakeBelbeDexDataFlowManagerImpl - switchToBackgroundDataFlow - trying to access missing module")
    }

    override fun switchToEventsForegroundDataFlow() {
        throw IllegalAccessException("FakeBelbeDexDataFlowManagerImpl - switchToEventsForegroundDataFlow - trying to access missing module")
    }

    override fun handleResumeWithStoredEventsData() {
        throw IllegalAccessException("FakeBelbeDexDataFlowManagerImpl - handleResumeWithStoredEventsData - trying to access missing module")
    }
}
