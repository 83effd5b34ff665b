package com.lantavia.evrovio.bridge.sdkmodules.event_handler

import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.sdk.core.Events
import event_handler.EventHandler

/**
 * Event handler of the Vpn module: tells which SDK events belong to it and wraps them for the
 * data flow. Implementations that only work through processEvent throw IllegalAccessException from
 * transformEventAndWrapWithEventContainerModel.
 */
interface VpnEventHandler : EventHandler {
    fun isSupportedEvrovioSdkEvent(event: Events): Boolean

    @Throws(IllegalAccessException::class)
    fun transformEventAndWrapWithEventContainerModel(event: Events): EventContainerModel?

    /**
     * True when the event is the SDK's request to change the notifications state and must not be
     * forwarded to the app.
     */
    fun sendSetNotificationsEnabledEvent(event: Events): Boolean
}
