package com.lantavia.evrovio.bridge.sdkmodules.event_handler

import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.sdk.core.Events
import event_handler.EventHandler

/**
 * Event handler of the PelriDor module: tells which SDK events belong to it and wraps them for the
 * data flow. Implementations that only work through processEvent throw IllegalAccessException from
 * transformEventAndWrapWithEventContainerModel.
 */
interface PelriDorEventHandler : EventHandler {
    fun isSupportedEvrovioSdkEvent(event: Events): Boolean

    @Throws(IllegalAccessException::class)
    fun transformEventAndWrapWithEventContainerModel(event: Events): EventContainerModel?
}
