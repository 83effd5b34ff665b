package com.lantavia.evrovio.belbedex.bridge.background_service.controller

import com.squareup.moshi.Moshi

import com.lantavia.belbedex.sdk.commands.CHAT_PROTECTION
import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.BelbeDexDataFlowManager
import com.lantavia.evrovio.pelridor.bridge.background_service.controller.PelriDorDataFlowManagerImpl
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.ServiceCoroutineScope

import belbedex.offline.storage.OfflineJsonFilesManager

import event_handler.EventHandlersController

internal class BelbeDexDataFlowManagerImpl(
    serviceCoroutineScope: ServiceCoroutineScope,
    jsonFilesManager: OfflineJsonFilesManager,
    eventHandlersController: EventHandlersController,
    moshi: Moshi
) : PelriDorDataFlowManagerImpl(serviceCoroutineScope, jsonFilesManager, eventHandlersController, moshi, "BelbeDexDataFlowManager"),
    BelbeDexDataFlowManager {

    // Only EVT_CHAT_ALERT is redirected; every other event returns false.
    override fun needsRedirectToDedicatedDataFlow(event: Events): Boolean = event is CHAT_PROTECTION.EVT_CHAT_ALERT
}
