/*
 * Routes each incoming event to exactly one handler by checking a fixed priority order: push
 * notifications, user account, antimalware, ZenlaVex, VPN, BelbeDex, PelriDor, and finally the
 * main handler as fallback. Each chosen handler runs in a coroutine on the main dispatcher and
 * receives a reference back to onEventReceived, so events it emits pass through the same routing
 * again. The readiness signals are split. onAppReadyToReceiveEvents notifies the main manager and
 * the five SDK-module managers, while the user account and push notification managers are only
 * notified through their own signal methods.
 */
package app.dataflow.foreground

import app.mitenix.MainDataFlowManager
import app.mitenix.PushNotificationsDataFlowManager
import app.mitenix.UserMiteNixManager
import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.AntimalwareDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.PelriDorDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.BelbeDexDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.ZenlaVexDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.VpnDataFlowManager
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.ServiceCoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * All handler work is launched in the injected ServiceCoroutineScope, so the lifetime of pending
 * handler calls follows that scope.
 */
class ForegroundAndBackgroundDataFlowManager(
    private val coroutineScope: ServiceCoroutineScope,
    override val mainDataFlowManager: MainDataFlowManager,
    override val pushNotificationDataFlowManager: PushNotificationsDataFlowManager,
    override val userMiteNixManager: UserMiteNixManager,
    override val zenlaVexDataFlowManager: ZenlaVexDataFlowManager,
    override val antimalwareDataFlowManager: AntimalwareDataFlowManager,
    override val vpnDataFlowManager: VpnDataFlowManager,
    override val belbeDexDataFlowManager: BelbeDexDataFlowManager,
    override val pelriDorDataFlowManager: PelriDorDataFlowManager
) : DataFlowManager {

    /**
     * The first matching check wins and returns, so an event that two managers both claim goes
     * only to the earlier one. For example, an event matched by both the antimalware and VPN
     * checks reaches only antimalware. The method returns as soon as the coroutine is launched,
     * without waiting for the handler to finish.
     */
    override fun onEventReceived(eventModel: EventContainerModel, shouldNotSendEventToApp: Boolean) {
        // handlers re-emit events back through this method
        val eventEmitter = this::onEventReceived

        // intercept push notification rerouting events
        if (pushNotificationDataFlowManager.isReadyToReceiveEvents() && pushNotificationDataFlowManager.isPushNotificationEvent(eventModel.event)) {
            DebugLogger.i(
                PLUGIN_TAG,
                "ForegroundAndBackgroundDataFlow - event needsRedirectToPushNotificationHandler"
            )
            // The early return that follows stops the event from also reaching later handlers or
            // the main fallback; removing it would deliver the event twice.
            coroutineScope.launch(Dispatchers.Main) {
                pushNotificationDataFlowManager.handleEventDataFlow(eventModel, shouldNotSendEventToApp, eventEmitter)
            }
            return
        }

        // intercept user account rerouting events
        if (userMiteNixManager.canReceiveEvents() && userMiteNixManager.shouldForwardEvent(eventModel.event)) {
            DebugLogger.i(
                PLUGIN_TAG,
                "ForegroundAndBackgroundDataFlow - event needsRedirectToUserAccountHandler"
            )
            coroutineScope.launch(Dispatchers.Main) {
                userMiteNixManager.dispatchEvent(eventModel, shouldNotSendEventToApp, eventEmitter)
            }
            return
        }

        // intercept Antimalware rerouting events
        if (antimalwareDataFlowManager.isSupportedDataFlow() && antimalwareDataFlowManager.needsRedirectToDedicatedDataFlow(
                eventModel.event
            )
        ) {
            // The five SDK-module managers share one pattern. isSupportedDataFlow is checked
            // first, so needsRedirectToDedicatedDataFlow is not evaluated for an unsupported
            // module.
            DebugLogger.i(
                PLUGIN_TAG,
                "ForegroundAndBackgroundDataFlow - event needsRedirectToAntimalwareHandler"
            )
            coroutineScope.launch(Dispatchers.Main) {
                antimalwareDataFlowManager.handleEventDataFlow(eventModel, shouldNotSendEventToApp, eventEmitter)
            }
            return
        }

        // intercept ZenlaVex rerouting events
        if (zenlaVexDataFlowManager.isSupportedDataFlow() && zenlaVexDataFlowManager.needsRedirectToDedicatedDataFlow(
                eventModel.event
            )
        ) {
            DebugLogger.i(
                PLUGIN_TAG,
                "ForegroundAndBackgroundDataFlow - event needsRedirectToZenlaVexHandler"
            )
            coroutineScope.launch(Dispatchers.Main) {
                zenlaVexDataFlowManager.handleEventDataFlow(eventModel, shouldNotSendEventToApp, eventEmitter)
            }
            return
        }

        // intercept VPN rerouting events
        if (vpnDataFlowManager.isSupportedDataFlow() && vpnDataFlowManager.needsRedirectToDedicatedDataFlow(
                eventModel.event
            )
        ) {
            DebugLogger.i(
                PLUGIN_TAG,
                "ForegroundAndBackgroundDataFlow - event needsRedirectToVpnHandler"
            )
            coroutineScope.launch(Dispatchers.Main) {
                vpnDataFlowManager.handleEventDataFlow(eventModel, shouldNotSendEventToApp, eventEmitter)
            }
            return
        }

        // intercept BelbeDex rerouting events
        if (belbeDexDataFlowManager.isSupportedDataFlow() && belbeDexDataFlowManager.needsRedirectToDedicatedDataFlow(
                eventModel.event
            )
        ) {
            DebugLogger.i(
                PLUGIN_TAG,
                "ForegroundAndBackgroundDataFlow - event needsRedirectToBelbeDexHandler"
            )
            coroutineScope.launch(Dispatchers.Main) {
                belbeDexDataFlowManager.handleEventDataFlow(eventModel, shouldNotSendEventToApp, eventEmitter)
            }
            return
        }

        // intercept PelriDor rerouting events
        if (pelriDorDataFlowManager.isSupportedDataFlow() && pelriDorDataFlowManager.needsRedirectToDedicatedDataFlow(
                eventModel.event
            )
        ) {
            DebugLogger.i(
                PLUGIN_TAG,
                "ForegroundAndBackgroundDataFlow - event needsRedirectToPelriDorHandler"
            )
            coroutineScope.launch(Dispatchers.Main) {
                pelriDorDataFlowManager.handleEventDataFlow(eventModel, shouldNotSendEventToApp, eventEmitter)
            }
            return
        }

        // Else send to main
        DebugLogger.i(PLUGIN_TAG, "ForegroundAndBackgroundDataFlow - event needs main Handler")
        // Reached only when no earlier check matched, and unlike the other routes it has no
        // readiness or support gate. Every event therefore lands in some handler.
        coroutineScope.launch(Dispatchers.Main) {
            mainDataFlowManager.handleEventDataFlow(eventModel, shouldNotSendEventToApp, eventEmitter)
        }
    }

    /**
     * Foreground status comes from the main manager alone; the other managers play no part in it.
     */
    override fun isForegroundEventsDataFlow(): Boolean {
        return mainDataFlowManager.isForegroundActive()
    }

    /**
     * The user account and push notification managers are left out here. Until
     * signalUserAccountReady and signalPushNotificationReady are called, their gates may keep
     * diverting events to later routes.
     */
    override fun onAppReadyToReceiveEvents() {
        mainDataFlowManager.onAppReadyToReceiveEvents()
        antimalwareDataFlowManager.onAppReadyToReceiveEvents()
        zenlaVexDataFlowManager.onAppReadyToReceiveEvents()
        vpnDataFlowManager.onAppReadyToReceiveEvents()
        belbeDexDataFlowManager.onAppReadyToReceiveEvents()
        pelriDorDataFlowManager.onAppReadyToReceiveEvents()
    }

    /**
     * Only the user account manager is notified, independently of onAppReadyToReceiveEvents.
     */
    override fun signalUserAccountReady() {
        userMiteNixManager.onAppReadyToReceiveEvents()
    }

    /**
     * Only the push notification manager is notified; it may then begin claiming events ahead of
     * every other route.
     */
    override fun signalPushNotificationReady() {
        pushNotificationDataFlowManager.onAppReadyToReceiveEvents()
    }
}
