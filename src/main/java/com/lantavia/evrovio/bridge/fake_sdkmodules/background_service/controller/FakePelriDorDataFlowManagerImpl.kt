package com.lantavia.evrovio.bridge.fake_sdkmodules.background_service.controller

import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.PelriDorDataFlowManager
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import io.flutter.plugin.common.EventChannel

/**
 * Used in place of PelriDorDataFlowManager when that module is missing. Callers check
 * isSupportedDataFlow first; it returns false and claims no event. onAppReadyToReceiveEvents,
 * which the main data flow calls on every manager, does nothing. Every other member throws
 * IllegalAccessException.
 */
internal class FakePelriDorDataFlowManagerImpl : PelriDorDataFlowManager {
    override fun isSupportedDataFlow(): Boolean {
        DebugLogger.w(PLUGIN_TAG, "FakePelriDorDataFlowManagerImpl - isSupportedDataFlow - trying to access missing module - silent")
        return false
    }

    override fun needsRedirectToDedicatedDataFlow(event: Events): Boolean = false

    override fun handleEventDataFlow(
        eventModel: EventContainerModel,
        shouldNotSendEventToApp: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        throw IllegalAccessException("FakePelriDorDataFlowManagerImpl - handleEventDataFlow - trying to access missing module")
    }

    override fun isForegroundEventsDataFlow(): Boolean {
        throw IllegalAccessException("FakePelriDorDataFlowManagerImpl - isForegroundEventsDataFlow - trying to access missing module")
    }

    override fun onAppReadyToReceiveEvents() {
        DebugLogger.w(PLUGIN_TAG, "FakePelriDorDataFlowManagerImpl - onAppReadyToReceiveEvents - trying to access missing module - silent")
    }

    override fun setForegroundEventsCommunicationParams(activeEventSink: EventChannel.EventSink?) {
        throw IllegalAccessException("FakePelriDorDataFlowManagerImpl - setForegroundEventsCommunicationParams - trying to access missing module")
    }

    override fun switchToBackgroundDataFlow() {
        throw IllegalAccessException("FakePelriDorDataFlowManagerImpl - switchToBackgroundDataFlow - trying to access missing module")
    }

    override fun switchToEventsForegroundDataFlow() {
        throw IllegalAccessException("FakePelriDorDataFlowManagerImpl - switchToEventsForegroundDataFlow - trying to access missing module")
    }

    override fun handleResumeWithStoredEventsData() {
        throw IllegalAccessException("FakePelriDorDataFlowManagerImpl - handleResumeWithStoredEventsData - trying to access missing module")
    }
}
