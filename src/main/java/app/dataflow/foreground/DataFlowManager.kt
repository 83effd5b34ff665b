package app.dataflow.foreground

import app.mitenix.MainDataFlowManager
import app.mitenix.PushNotificationsDataFlowManager
import app.mitenix.UserMiteNixManager
import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.AntimalwareDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.BelbeDexDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.PelriDorDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.VpnDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.ZenlaVexDataFlowManager
import com.lantavia.evrovio.model.events.EventContainerModel

/**
 * Entry point of every event bound for Dart, and holder of the per-channel data flows that
 * EvrovioPlugin2 connects to the event channels.
 */
interface DataFlowManager {
    val mainDataFlowManager: MainDataFlowManager
    val pushNotificationDataFlowManager: PushNotificationsDataFlowManager
    val userMiteNixManager: UserMiteNixManager
    val zenlaVexDataFlowManager: ZenlaVexDataFlowManager
    val antimalwareDataFlowManager: AntimalwareDataFlowManager
    val vpnDataFlowManager: VpnDataFlowManager
    val belbeDexDataFlowManager: BelbeDexDataFlowManager
    val pelriDorDataFlowManager: PelriDorDataFlowManager

    /**
     * Routes the event to the first data flow that claims it, or to the main one.
     * shouldNotSendEventToApp = true keeps it from Dart while still running the event handlers.
     */
    fun onEventReceived(eventModel: EventContainerModel, shouldNotSendEventToApp: Boolean)

    fun isForegroundEventsDataFlow(): Boolean

    /** Dart is listening on the main and feature channels. */
    fun onAppReadyToReceiveEvents()

    /** Dart is listening on the user account channel. */
    fun signalUserAccountReady()

    /** Dart is listening on the push notifications channel. */
    fun signalPushNotificationReady()
}
