/*
 * Holds, as a process-wide object, the running LocalVPNService, its last reported ServiceState and
 * two traffic observers, and turns start and stop requests into VpnTunnelState transitions.
 * startTunnel records a Starting owner before launching the service in the foreground. stopTunnel
 * records a Stopping reason, asks the service to stop and drops the reference. Tunnel queries read
 * VpnTunnelState rather than the service. Only startTunnel, stopTunnel and setServiceState are
 * synchronized.
 */
package com.lantavia.webprotectiondns.sdk.internal.service

import android.content.Context
import android.content.Intent
import app.diagnostics.SdkLogger
import app.firewall.IdsManager
import app.firewall.NotificationHolder
import app.firewall.SettingsStore
import app.vpn.dns.ConnectionState
import app.vpn.dns.ProtectionMode
import app.vpn.dns.TunnelSettings
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.webprotectiondns.sdk.commands.IOpenCloseTrafficObserver
import com.lantavia.webprotectiondns.sdk.commands.ITrafficObserver
import com.lantavia.webprotectiondns.sdk.commands.TunnelMode
import com.lantavia.webprotectiondns.sdk.commands.wpModule
import dns.benchmark.UrlServerProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object VpnController {

    private const val TAG = "VpnController"

    /**
     * Set through setVpnService and cleared by stopTunnel; while it is null, notifyVpnService and
     * setServiceState do nothing.
     */
    private var vpnService: LocalVPNService? = null
    private var state: LocalVPNService.ServiceState? = null

    /**
     * Plain fields with no locking, replaced or cleared by the setters below.
     */
    private var trafficObserver: ITrafficObserver? = null
    private var openCloseTrafficObserver: IOpenCloseTrafficObserver? = null

    fun notifyVpnService() {
        vpnService?.updateServerConnection()
    }

    fun clearOpenCloseObserver() {
        openCloseTrafficObserver = null
    }

    fun clearTrafficObserver() {
        trafficObserver = null
    }
    fun setOpenCloseObserver(iOpenCloseObserver: IOpenCloseTrafficObserver) {
        openCloseTrafficObserver = iOpenCloseObserver
    }

    fun setTrafficObserver(trafficObserver: ITrafficObserver) {
        this.trafficObserver = trafficObserver
    }

    fun getOpenCloseObserver(): IOpenCloseTrafficObserver? = openCloseTrafficObserver

    fun getTrafficObserver(): ITrafficObserver? = trafficObserver

    fun getTunnelState(): VpnTunnelState {
        return VpnTunnelState.getState()
    }

    fun hasTrafficObserver(): Boolean = trafficObserver != null

    fun isVpnActive() : Boolean {
        return LocalVPNService.isRunning()
    }

    fun isTunnelOff(): Boolean {
        return VpnTunnelState.getState().isOff()
    }

    fun isTunnelOn(): Boolean {
        return VpnTunnelState.getState().isOn()
    }

    fun isTunnelStarting(): Boolean {
        return VpnTunnelState.getState().isPcaasActive()
    }

    fun isTunnelStopping(): Boolean {
        return VpnTunnelState.getState() is VpnTunnelState.Stopping
    }

    fun isTunnelPaused(): Boolean {
        return VpnTunnelState.getState().isPaused()
    }

    /**
     * On, and owned by web protection rather than PCaaS.
     */
    fun isFentaRelActive(): Boolean {
        return VpnTunnelState.getState().isFentaRelActive()
    }

    @Synchronized
    fun setServiceState(serviceState: LocalVPNService.ServiceState?) {
        if (vpnService != null) {
            state = serviceState
        }
    }

    /**
     * Sets On with no checks, unlike setTunnelOwner, which first requires the tunnel to be On.
     */
    fun addTunnelOwner(owner: ProtectionMode) {
        VpnTunnelState.setState(VpnTunnelState.On(owner))
    }
    fun requestStartForOwner(owner: ProtectionMode) {
        VpnTunnelState.setState(VpnTunnelState.Starting(owner))
    }

    /**
     * Sets Off with no checks, unlike setTunnelStopReason, which first requires the tunnel to be
     * Off.
     */
    fun addStopReason(reason: ConnectionState) {
        VpnTunnelState.setState(VpnTunnelState.Off(reason))
    }

    fun addCloseReason(reason: ConnectionState) {
        VpnTunnelState.setState(VpnTunnelState.Stopping(reason))
    }

    fun setVpnService(localVpnService: LocalVPNService?) {
        vpnService = localVpnService
    }

    fun applyTunnelMode() {
        // Falls back to DNS_FIREWALL when wpModule or its tunnelMode is null; the same mode is
        // written to both SettingsStore and TunnelSettings.
        val mode =
            wpModule?.tunnelMode ?: TunnelMode.DNS_FIREWALL
        SettingsStore.setTunnelMode(mode.value)
        TunnelSettings.tunnelMode = mode
    }

    fun setTunnelOwner(owner: ProtectionMode) {
        if (!isTunnelOn()) {
            SdkLogger.errorWithTag(TAG, "Cannot set tunnel owner, tunnel is not ON")
            return
        }
        VpnTunnelState.setState(VpnTunnelState.On(owner))
    }

    fun setTunnelStopReason(reason: ConnectionState) {
        if (!isTunnelOff()) {
            SdkLogger.errorWithTag(TAG, "Cannot set tunnel stop reason, tunnel is not OFF")
            return
        }
        VpnTunnelState.setState(VpnTunnelState.Off(reason))
    }

    fun setupDnsServers() {
        // Each call launches on a new IO-dispatcher scope that is not kept, so nothing here can
        // cancel the work, and the call returns before it finishes.
        CoroutineScope(Dispatchers.IO).launch {
            IdsManager.repository.updateIfEmpty(EvroVioProvider.context)
            UrlServerProvider.observeServerLists()
        }
    }

    @Synchronized
    fun startTunnel(context: Context, isParental: Boolean) : Int {
        // The owner is recorded as Starting before the service launches, so the service can read
        // it from VpnTunnelState when it comes up.
        requestStartForOwner(if (isParental) ProtectionMode.PCAAS else ProtectionMode.WEB_PROTECTION)
        if (!isParental) {
            // A notification is set only for web protection, with a fixed id when the module
            // supplies none.
            NotificationHolder.notificationInfo = NotificationHolder.NotificationInfo.DefaultNotificationInfo(
                wpModule?.foregroundNotification, wpModule?.notificationId ?: 9999)
        }
        // On newer Android versions, startForegroundService requires the service to call
        // startForeground soon after it starts.
        androidx.core.content.ContextCompat.startForegroundService(context, Intent(context, LocalVPNService::class.java))
        // Always returns 0; a failed start does not show up here.
        return 0
    }

    @Synchronized
    fun stopTunnel(isPause: Boolean) {
        // Pause and close differ only in the recorded reason.
        addCloseReason(if (isPause) ConnectionState.PAUSED else ConnectionState.CLOSED)
        state = null
        // Stopping and dropping the reference inside the same synchronized block means a
        // concurrent setServiceState cannot store state for the old service.
        vpnService?.stopVpnService()
        vpnService = null
    }
}
