/*
 * Holds the web-protection configuration and drives the VPN tunnel through VpnController and
 * WEB_PROTECTION commands. The whitelist, product id, whitelist id, feature flag and metadata are
 * kept in private fields, and each single-field setter writes its field and then calls
 * VpnController.notifyVpnService. Start and stop go through prepareStart and prepareStop, which
 * check the tunnel state and return an IdsResult code. restartTunnel sends a stop command, and
 * from its response it posts a start command. Traffic and open/close observers are registered with
 * VpnController, and state for the UI is exposed as LiveData.
 */
package app.firewall

import android.net.VpnService
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import app.context2.ContextHolder
import app.diagnostics.SdkLogger
import app.resources.R
import app.vpn.dns.TunnelSettings
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.webprotectiondns.sdk.commands.CommandsHandlerImpl
import com.lantavia.webprotectiondns.sdk.commands.IOpenCloseTrafficObserver
import com.lantavia.webprotectiondns.sdk.commands.ITrafficObserver
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION
import com.lantavia.webprotectiondns.sdk.internal.service.VpnController
import com.lantavia.webprotectiondns.sdk.internal.service.VpnTunnelState
import connections.DnsHolder
import dns.benchmark.DnsQueryData
import firewall.FirewallStatus
import androidx.lifecycle.MutableLiveData

object IdsManager {
    private var whitelistEnabled = false
    /**
     * Set by configureWhitelist or setProductId. Until then activeWhitelistId returns null, and
     * displayWhitelistId throws if whitelistId is still empty.
     */
    private lateinit var mProductId: String
    var metaData: String? = null
        set(value) {
            // Like the setters below, the field is written before the service is notified.
            field = value
            VpnController.notifyVpnService()
        }
    private var featureRequest = false
    /**
     * Empty means unset, so displayWhitelistId falls back to the product id.
     */
    private var whitelistId: String = ""
    /**
     * Collects every package passed to applyWhitelist; excludedApps below is a scratch set rebuilt
     * from it.
     */
    private val whitelistedApps: MutableSet<String> = linkedSetOf()
    private val excludedApps: MutableSet<String> = linkedSetOf()

    /**
     * Kotlin lazy is synchronized by default, so concurrent first reads share one DnsHolder.
     */
    private val repositoryLazy: Lazy<DnsHolder> = lazy { createRepository() }
    private val vpnServiceLazy: Lazy<ContextHolder> = lazy { createVpnController() }

    /**
     * Seeded with defaultHost when IdsManager is first initialized; applyWhitelist later changes
     * defaultHost but not this value.
     */
    val currentUrlState = MutableLiveData<String>(DnsHolder.Companion.defaultHost)
    val dnsQueryDataState = MutableLiveData<DnsQueryData>()

    val isWhitelistEnabled: Boolean
        get() = whitelistEnabled

    val isFeatureRequestEnabled: Boolean
        get() = featureRequest

    val serversLiveData: LiveData<List<DnsHolder.StrongDnsServer>>
        get() = repositoryInstance.servers

    val tunnelStateLiveData: LiveData<TunnelTransition>
        get() = SettingsStore.tunnelStateFlow

    val repositoryInstance: DnsHolder
        get() = repositoryLazy.value

    /**
     * Returns the same instance as repositoryInstance.
     */
    val repository: DnsHolder
        get() = repositoryInstance

    // product id, or null while it has not been set yet
    val activeWhitelistId: String?
        get() = if (::mProductId.isInitialized) mProductId else null

    /**
     * Example: whitelistId "" with product id "p1" gives "p1"; whitelistId "w2" gives "w2".
     */
    val displayWhitelistId: String
        get() = if (whitelistId.isEmpty()) mProductId else whitelistId

    val currentWhitelistId: String
        get() = displayWhitelistId

    val effectiveWhitelist: Set<String>
    get() {
        // Rebuilt on each read, and the internal set itself is returned, so a held result changes
        // on the next read or on applyWhitelist or reset. Example: with whitelisted {a} and stored
        // excluded {b}, disabled tunnel settings give {a, b} and enabled ones give {a}.
        excludedApps.clear()
        excludedApps.addAll(whitelistedApps)
        if (!TunnelSettings.isEnabled) {
            excludedApps.addAll(SettingsStore.excludedApps)
        }
        return excludedApps
    }

    fun isTunnelOn(): Boolean {
        // Reports on only while the tunnel state is On.
        return VpnController.getTunnelState() is VpnTunnelState.On
    }

    fun getPendingUpdate(): FirewallStatus? {
        return null
    }

    /**
     * The firewall is on while a traffic observer is registered (enableFirewall).
     */
    fun isFirewallEnabled(): Boolean = VpnController.hasTrafficObserver()

    private fun createVpnController(): ContextHolder = ContextHolder(EvroVioProvider.context)

    private fun createRepository(): DnsHolder = DnsHolder(EvroVioProvider.context)

    private fun restartAfterStop(response: EvroVioResponse<*, *>) {
        // Posts the start command on the main looper 100 ms after the stop response arrives; the
        // response is not inspected.
        Handler(Looper.getMainLooper()).postDelayed({
            startProtection()
        }, 100)
    }

    private fun startProtection() {
        CommandsHandlerImpl.sendWPCommand(WEB_PROTECTION.CMD_START_PROTECTION {
            onStartResponse(it)
        })
    }

    private fun onStartResponse(response: EvroVioResponse<*, *>) {
    }

    @JvmStatic
    fun configureWhitelist(whitelistedApps: Set<String>, productId: String, whitelistId: String) {
        // The whitelist is applied before the ids are stored, and unlike the single-field setters
        // this path does not call notifyVpnService.
        applyWhitelist(whitelistedApps)
        this.mProductId = productId
        this.whitelistId = whitelistId
    }

    /**
     * Only a tunnel that web protection owns is restarted, and start is sent only after the stop
     * command responds; off and paused return without a command.
     */
    fun restartTunnel() {
        val vpnController = VpnController
        if (vpnController.isTunnelOff()) {
            SdkLogger.debugWithTag("IdsManager", "Tunnel is OFF, not restarting")
            return
        } else if (vpnController.isTunnelPaused()) {
            // If pause .... tunnel is paused and no need to restart it
            SdkLogger.debugWithTag("IdsManager", "Tunnel is PAUSED, not restarting")
            return
        } else if (vpnController.isFentaRelActive()) {
            SdkLogger.debugWithTag("IdsManager", "Tunnel is already ON, restarting")
            CommandsHandlerImpl.sendWPCommand(WEB_PROTECTION.CMD_STOP_PROTECTION { response ->
                restartAfterStop(
                    response
                )
            })
        }
    }

    fun updateCurrentUrl(currentUrl: String) {
        // postValue may be called from any thread; if several posts land before the main thread
        // runs, only the last value is delivered.
        currentUrlState.postValue(currentUrl)
    }

    fun setFeatureRequest(featureRequest: Boolean) {
        this.featureRequest = featureRequest
        VpnController.notifyVpnService()
    }

    fun setProductId(productId: String) {
        this.mProductId = productId
        VpnController.notifyVpnService()
    }

    fun setWhitelistId(whitelistId: String) {
        this.whitelistId = whitelistId
        VpnController.notifyVpnService()
    }

    // returns the prepare intent, if needed
    fun prepareStart(isParental: Boolean): IdsResult {
        val vpnController = VpnController
        val currentTunnelState = vpnController.getTunnelState()
        // Codes: 4 stopping, 3 starting, 2 already on with an active VPN, 1 consent needed with
        // intent; otherwise whatever startTunnel returns.
        if (currentTunnelState is VpnTunnelState.Stopping) {
            return IdsResult(4, null)
        } else if (currentTunnelState is VpnTunnelState.Starting) {
            return IdsResult(3, null)
        } else if (currentTunnelState is VpnTunnelState.On && vpnController.isVpnActive()) {
            return IdsResult(2, null)
        }
        val context = EvroVioProvider.context
        // VpnService.prepare returns null once the user has granted VPN consent to this app;
        // otherwise it returns the consent intent.
        val prepareIntent = VpnService.prepare(context)
        if (prepareIntent == null) {
            // The service is already prepared, you can start it directly
            val errCode = vpnController.startTunnel(context, isParental)
            return IdsResult(errCode, null)
        } else {
            // You need to prepare the service
            return IdsResult(1, prepareIntent)
        }
    }

    fun prepareStop(isPause: Boolean): IdsResult {
        val vpnController = VpnController
        val currentTunnelState = vpnController.getTunnelState()
        // Codes: 3 starting, 4 stopping, 5 already off; any other state stops the tunnel and
        // returns 0 without waiting for Off.
        if (currentTunnelState is VpnTunnelState.Starting) {
            return IdsResult(3, null)
        } else if (currentTunnelState is VpnTunnelState.Stopping) {
            return IdsResult(4, null)
        } else if (currentTunnelState is VpnTunnelState.Off) {
            return IdsResult(5, null)
        }
        vpnController.stopTunnel(isPause)
        return IdsResult(0, null)
    }

    fun reset() {
        this.whitelistEnabled = false
        // After reset, activeWhitelistId returns an empty string instead of null, and the service
        // is not notified.
        this.mProductId = ""
        this.whitelistId = ""
        this.featureRequest = false
        this.excludedApps.clear()
    }

    fun startTunnel() {
        // Only clears the open/close observer; the tunnel itself is started through prepareStart.
        VpnController.clearOpenCloseObserver()
    }


    fun disableFirewall() {
        SdkLogger.debug("call disableFirewall")
        VpnController.clearTrafficObserver()
    }

    fun enableOpenCloseTrafficObserver(iOpenCloseTrafficObserver: IOpenCloseTrafficObserver) {
        SdkLogger.debug("call enableOpenCloseTrafficObserver")
        VpnController.setOpenCloseObserver(iOpenCloseTrafficObserver)
    }

    fun enableFirewall(iTrafficObserver: ITrafficObserver) {
        SdkLogger.debug("call enableFirewall")
        VpnController.setTrafficObserver(iTrafficObserver)
    }

    fun applyWhitelist(whitelistedApps: Set<String>) {
        val context = EvroVioProvider.context
        // Reloads the default host from the string resource on each call.
        DnsHolder.Companion.defaultHost = context.getString(R.string.default_host)
        this.whitelistEnabled = true
        // Adds without clearing, so repeated calls accumulate packages.
        this.whitelistedApps.addAll(whitelistedApps)
        this.excludedApps.addAll(whitelistedApps)
        if (!TunnelSettings.isEnabled) {
            excludedApps.addAll(SettingsStore.excludedApps)
        }
    }

    /**
     * SettingsStore posts one for each settled tunnel state change, so oldState may be Starting or
     * Stopping.
     */
    data class TunnelTransition(val oldState: VpnTunnelState, val newState: VpnTunnelState)
}
