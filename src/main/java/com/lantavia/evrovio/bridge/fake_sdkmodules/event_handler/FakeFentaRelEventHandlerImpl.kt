package com.lantavia.evrovio.bridge.fake_sdkmodules.event_handler

import com.lantavia.evrovio.bridge.sdkmodules.event_handler.FentaRelEventHandler
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

/**
 * Used in place of FentaRelEventHandler when that module is missing: it supports no handler and
 * no event; the members that would handle one throw IllegalAccessException.
 */
internal class FakeFentaRelEventHandlerImpl : FentaRelEventHandler {
    override fun isSupportedEventHandler(): Boolean {
        DebugLogger.w(PLUGIN_TAG, "FakeFentaRelEventHandlerImpl - isSupportedEventHandler - trying to access missing module - silent")
        return false
    }

    override fun isSupportedEvrovioSdkEvent(event: Events): Boolean = false

    override suspend fun processEvent(
        eventId: String,
        eventModelJson: String,
        inForeground: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        throw IllegalAccessException("FakeFentaRelEventHandlerImpl - processEvent - trying to access missing module")
    }

    override fun shouldSendEventToApp(event: Events, isForegroundEventsDataFlow: Boolean?): Boolean {
        throw IllegalAccessException("FakeFentaRelEventHandlerImpl - shouldSendEventToApp - trying to access missing module")
    }

    override fun transformEventAndWrapWithEventContainerModel(event: Events): EventContainerModel? {
        throw IllegalAccessException("FakeFentaRelEventHandlerImpl - transformEventAndWrapWithEventContainerModel - trying to access missing module")
    }
}
