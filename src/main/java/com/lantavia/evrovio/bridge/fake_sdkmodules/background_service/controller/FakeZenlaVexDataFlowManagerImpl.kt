package com.lantavia.evrovio.bridge.fake_sdkmodules.background_service.controller

import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.ZenlaVexDataFlowManager
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import io.flutter.plugin.common.EventChannel

/**
 * Used in place of ZenlaVexDataFlowManager when that module is missing. Callers check
 * isSupportedDataFlow first; it returns false and claims no event. onAppReadyToReceiveEvents,
 * which the main data flow calls on every manager, does nothing. Every other member throws
 * IllegalAccessException.
 */
internal class FakeZenlaVexDataFlowManagerImpl : ZenlaVexDataFlowManager {
    override fun isSupportedDataFlow(): Boolean {
        DebugLogger.w(PLUGIN_TAG, "FakeZenlaVexDataFlowManagerImpl - isSupportedDataFlow - trying to access missing module - silent")
        return false
    }

    override fun needsRedirectToDedicatedDataFlow(event: Events): Boolean = false

    override fun handleEventDataFlow(
        eventModel: EventContainerModel,
        shouldNotSendEventToApp: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        throw IllegalAccessException("FakeZenlaVexDataFlowManagerImpl - handleEventDataFlow - trying to access missing module")
    }

    override fun isForegroundEventsDataFlow(): Boolean {
        throw IllegalAccessException("FakeZenlaVexDataFlowManagerImpl - isForegroundEventsDataFlow - trying to access missing module")
    }

    override fun onAppReadyToReceiveEvents() {
        DebugLogger.w(PLUGIN_TAG, "FakeZenlaVexDataFlowManagerImpl - onAppReadyToReceiveEvents - trying to access missing module - silent")
    }

    override fun setForegroundEventsCommunicationParams(activeEventSink: EventChannel.EventSink?) {
        throw IllegalAccessException("FakeZenlaVexDataFlowManagerImpl - setForegroundEventsCommunicationParams - trying to access missing module")
    }

    override fun switchToBackgroundDataFlow() {
        throw IllegalAccessException("FakeZenlaVexDataFlowManagerImpl - switchToBackgroundDataFlow - trying to access missing module")
    }

    override fun switchToEventsForegroundDataFlow() {
        throw IllegalAccessException("FakeZenlaVexDataFlowManagerImpl - switchToEventsForegroundDataFlow - trying to access missing module")
    }

    override fun handleResumeWithStoredEventsData() {
        throw IllegalAccessException("FakeZenlaVexDataFlowManagerImpl - handleResumeWithStoredEventsData - trying to access missing module")
    }
}
