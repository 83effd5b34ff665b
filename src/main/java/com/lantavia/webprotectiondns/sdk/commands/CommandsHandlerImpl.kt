/*
 * Connects the web-protection command surface to the tunnel and firewall layers. Commands arrive
 * through sendWPCommand and are answered either at once or later, when a tunnel transition reaches
 * mStatusChangedObserver and announceStatusChangedOnCommands resolves the matching pending start,
 * stop or pause command. Start, stop and pause checks run under one lock. Pause timers run on
 * myHandler, and the pause end time is kept in SettingsStore so that later eligibility checks can
 * tell whether a pause has run out. registerModuleListener must run before the module reports
 * itself initialized, and module feature updates register or drop the status and domain-blocked
 * listeners.
 */
package com.lantavia.webprotectiondns.sdk.commands

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import app.diagnostics.SdkLogger
import app.events.EventDispatcher
import app.firewall.DomainBlockNotifier
import app.firewall.IdsManager
import app.firewall.ProtectionSetting.MetaDataSetting
import app.firewall.ProtectionSetting.ProtectionConfig
import app.firewall.SettingsStore
import app.resources.AntimalwareClient
import app.vpn.dns.ConnectionState
import app.vpn.dns.ProtectionMode
import app.vpn.dns.TunnelSettings
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse.Error
import com.lantavia.evrovio.sdk.core.EvroVioResponse.Success
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.EvroVioSettings
import com.lantavia.evrovio.sdk.core.ModuleState
import com.lantavia.evrovio.sdk.core.ModulesManager
import com.lantavia.evrovio.sdk.core.TunnelBridge
import com.lantavia.evrovio.sdk.core.wrapFullError
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION.CMD_ADD_EXCLUDED_APPS
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION.CMD_ADD_WHITELIST_DOMAINS
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION.CMD_GET_EXCLUDED_APPS
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION.CMD_GET_SCAN_REPORT
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION.CMD_GET_STATUS
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION.CMD_GET_THREATS
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION.CMD_GET_TOP_CATEGORIES
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION.CMD_GET_WHITELIST_DOMAINS
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION.CMD_PAUSE_PROTECTION
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION.CMD_PROFILE_INSTALLED
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION.CMD_REMOVE_EXCLUDED_APPS
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION.CMD_REMOVE_WHITELIST_DOMAINS
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION.CMD_REQUEST_VPN_PERMISSION
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION.CMD_START_PROTECTION
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION.CMD_STOP_PROTECTION
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION.EVT_DOMAIN_BLOCKED
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION.EVT_ON_STATUS_CHANGE
import com.lantavia.webprotectiondns.sdk.internal.db.WhitelistDb
import com.lantavia.webprotectiondns.sdk.internal.service.VpnController
import com.lantavia.webprotectiondns.sdk.internal.service.VpnTunnelState
import connections.ConnectionManager
import dns.benchmark.DnsQueryData
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import androidx.lifecycle.Observer
import time.Clock
import java.util.concurrent.TimeUnit

object CommandsHandlerImpl : CommandsHandler {

    private const val TAG = "FentaRelManager"
    /**
     * Becomes true only once registerModuleListener has finished initFentaRel, and is read back
     * through isModuleInitialized.
     */
    private var isModuleInitialized = false

    /**
     * Request code passed to startActivityForResult when the system VPN consent screen is opened.
     */
    private const val REQUEST_VPN_PERMISSION_CODE = 300

    /**
     * Binds lazily to the looper of the first thread that touches it, or to the main looper when
     * that thread has none. The pause and auto-start timers all run on it.
     */
    val myHandler: Handler by lazy { Handler(Looper.myLooper() ?: Looper.getMainLooper()) }
    /**
     * Always bound to the main looper; used to add and remove the LiveData observer for tunnel
     * state.
     */
    val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Start command that waits for the tunnel to reach On; set by doStart and cleared once it is
     * answered with success or an error.
     */
    private var pendingStartCmd: CMD_START_PROTECTION? = null
    /**
     * Stop command that waits for an Off transition with reason CLOSED; set by doStop.
     */
    private var pendingStopCmd: CMD_STOP_PROTECTION? = null

    /**
     * Lock shared by startProtection, stopProtection, pauseProtection and the module listener's
     * eventReceived, so their tunnel checks and state changes do not interleave.
     */
    private val mutex = Any()

    /**
     * Pause command still waiting to be answered. An Off/PAUSED transition answers it with PAUSED
     * but keeps it, and the following On transition answers it again with RESUMED and clears it.
     */
    private var pendingPauseCmd: CMD_PAUSE_PROTECTION? = null

    /**
     * Non-null only while a resume timer is scheduled on myHandler; it is cleared when the
     * runnable runs or when cancelPendingPauseOperation removes it.
     */
    private var pauseRunnableRef: Runnable? = null

    private val fentaRelState =
        object : ModuleState("FentaRel", "6.0.2") {
            override fun refreshState() {
                // VPN permission counts as granted exactly when VpnService.prepare needs no
                // consent screen. Every other FentaRelPermission entry is always reported as
                // granted.
                val permissionsState = if (isProfileInstalled()) emptyList()
                else listOf(FentaRelPermission.VPN)

                FentaRelPermission.entries.forEach {
                    permissionStates[it] = !permissionsState.contains(it)
                }

                // The feature counts as on for any tunnel state other than off, including
                // starting, stopping and paused.
                configurationSettings["is_feature_on"] =
                    ModuleState.ConfigValue.BooleanValue(!VpnController.isTunnelOff())
            }
        }

    val fentaRelModuleState: ModuleState
        get() = fentaRelState

    /**
     * Logs each connection reported by the firewall and stores it through ConnectionManager.
     */
    private val trafficObserver = object : ITrafficObserver {
        override fun incomingTraffic(connectionInfo: ConnectionInfo) {
            SdkLogger.debugWithTag(
                TAG,
                "Incoming traffic: $connectionInfo"
            )
            ConnectionManager.insertConnection(connectionInfo)
        }
    }

    /**
     * Runs on the main thread, because it is attached with observeForever from mainHandler.
     */
    private val mStatusChangedObserver = Observer<IdsManager.TunnelTransition> { status ->
        val oldStatus = status.oldState
        val newStatus = status.newState
        // Transitions that do not change the state are ignored, so pending commands are not
        // answered twice.
        if (oldStatus == newStatus) {
            return@Observer
        }

        // Computed before the event is routed. Calling it can also record a CLOSED stop reason
        // when the service is not active while the tunnel is still marked on.
        val integratorStatus = getTunnelStatusForIntegrator()

        // A transition that touches PCaaS on either side goes only to ModulesManager as a generic
        // event, so integrators never see tunnel changes that belong to that mode.
        val isPCaaSTunnel = newStatus.isPcaasActive() || oldStatus.isPcaasActive()

        SdkLogger.debugWithTag(
            TAG,
            "Notify EVT_ON_STATUS_CHANGE: " +
                "old status: $oldStatus --- " +
                "new status: $newStatus --- " +
                "isPCaaSTunnel: $isPCaaSTunnel"
        )

        if (isPCaaSTunnel) {
            val eventJSON = JSONObject().apply {
                put("event_id", "tunnel_state_changed")
            }

            ModulesManager.sendEvent(eventJSON)
        } else {
            EventDispatcher.dispatch(EVT_ON_STATUS_CHANGE(integratorStatus))
        }

        // Pending commands are resolved for every real transition, whichever channel carried the
        // event.
        announceStatusChangedOnCommands(newStatus)
    }

    private val mModuleListener = object : ModulesManager.ModuleListener {
        override fun eventReceived(data: Any) {
            synchronized(mutex) {
                // Enabling applies the whole ProtectionConfig and cancels any pending pause timer
                // so it cannot restart the tunnel later. Disabling resets the observer and tunnel
                // flags to their defaults.
                if (data is ProtectionConfig) {
                    if (data.isEnable) {
                        setTrafficObserverState(
                            true,
                            data.isFeatureRequest,
                            data.productId,
                            data.whitelistId,
                            data.metadata,
                            data.openCloseObserver
                        )
                        cancelPendingPauseOperation()
                    } else {
                        setTrafficObserverState()
                    }
                } else if (data is MetaDataSetting) {
                    // Metadata updates change only IdsManager.metaData and leave the firewall
                    // state as it is.
                    IdsManager.metaData = data.metaData
                }
            }
        }

        override fun getModuleState(): ModuleState = fentaRelState

        override fun onPushAuthoritiesChanged(pushAddress: String) {
            super.onPushAuthoritiesChanged(pushAddress)
        }

        override fun onFeaturesUpdated(features: Set<String>) {
            // Any one of three feature names enables the module; for example, a set holding only
            // "ncc_lite" gives true.
            val isEnabled = features.let {
                it.contains("security")
                    || it.contains("ncc_full")
                    || it.contains("ncc_lite")
            }

            // Acts only when the result differs from the stored EvroVioSettings flag, so repeated
            // feature updates do not register listeners twice or restart the tunnel.
            if (isEnabled != EvroVioSettings.fentaRelState) {
                EvroVioSettings.fentaRelState = isEnabled

                toggleListeners(isEnabled)
                setEnableState(isEnabled, features)
            }
        }

        override fun dispose() {
            cleanup()
        }
    }

    private val mTunnelBridgeListener = object : TunnelBridge.TunnelBridgeListener {
        // Lets the shared tunnel bridge ask whether it may take the tunnel. It answers true right
        // away when web protection is off; otherwise it issues a stop command and answers true or
        // false depending on whether the stop succeeded.
        override suspend fun canStart(): Boolean =
            suspendCoroutine { continuation ->
                if (VpnController.isTunnelOff()) {
                    continuation.resume(true)
                } else {
                    AntimalwareClient.execute(
                        CMD_STOP_PROTECTION {
                            when (it) {
                                is Success -> continuation.resume(true)
                                is Error -> {
                                    continuation.resume(false)
                                }
                            }
                        }
                    )
                }
            }
    }

    /**
     * Also true when no pause was ever set, since pauseEndTime is then 0 or in the past.
     */
    fun pauseTimeoutElapsed(): Boolean {
        return getRemainingTimeUntilPauseEndTime() <= 0
    }

    private fun getRemainingTimeUntilPauseEndTime(): Long {
        // For example, an end time of 1,030,000 read at 1,012,000 gives 18,000 ms left. A negative
        // value means the pause ran out that many milliseconds ago.
        val remainingPauseTime = SettingsStore.pauseEndTime - Clock.currentTimeMillis()

        SdkLogger.debugWithTag(
            TAG,
            "[getRemainingTimeUntilPauseEndTime]: $remainingPauseTime"
        )

        return remainingPauseTime
    }

    fun cleanup(invalidateInstances: Boolean = false) {
        // The empty rule list is staged on an IO coroutine without waiting, so it may finish after
        // the lines below.
        CoroutineScope(Dispatchers.IO).launch {
            emptyList<CallableRule>().stageRules()
        }
        // Resets the firewall to its disabled defaults before the non-pause stop is requested.
        enableTrafficObserver()
        stopFentaRel(false)

        // Only a full invalidation drops the whitelist database instance and resets IdsManager; a
        // plain cleanup keeps them.
        if (invalidateInstances) {
            WhitelistDb.clearInstance()
            IdsManager.reset()
        }
    }

    fun registerModuleListener() {
        // The module listener and the tunnel-bridge listener are registered before initFentaRel
        // configures the whitelist.
        ModulesManager.registerListener(mModuleListener)

        TunnelBridge.setWPListener(mTunnelBridgeListener)

        initFentaRel()
        // Set only after initFentaRel returns, so an exception there leaves the module
        // reported as uninitialized.
        isModuleInitialized = true
    }

    private val mDomainBlockedObserver = object : DomainBlockNotifier.DomainBlockedObserver {
        override fun onDomainBlocked(dnsQueryData: DnsQueryData) {
            // When PCaaS mode is on, blocked domains are sent to ModulesManager with full query
            // details. Otherwise integrators get only the domain and its blocked threats.
            val isParentalControlActive = TunnelSettings.isEnabled
            SdkLogger.debug("BLOCKED DOMAIN - mDomainBlockedObserver - data: $dnsQueryData -> isParental: $isParentalControlActive")

            if (TunnelSettings.isEnabled) {
                val eventJSON = JSONObject().apply {
                    put("event_id", "send_pcaas_evt")
                    put("domain", dnsQueryData.domain)
                    put("blockedThreats", JSONArray(dnsQueryData.blockedThreats))
                    put("categories", JSONArray(dnsQueryData.categories))
                    put("blockedReason", dnsQueryData.blockedReason)
                    put("extraData", dnsQueryData.extraData)
                }

                ModulesManager.sendEvent(eventJSON)
            } else {
                EventDispatcher.dispatch(EVT_DOMAIN_BLOCKED(dnsQueryData.domain, dnsQueryData.blockedThreats))
            }
        }
    }

    fun registerOnDomainBlockedEvent() {
        SdkLogger.debugWithTag(TAG, "Registering onDomainBlockedEvent")
        DomainBlockNotifier.addObserver(mDomainBlockedObserver)
    }

    fun unregisterOnDomainBlockedEvent() {
        SdkLogger.debugWithTag(TAG, "Unregistering onDomainBlockedEvent")
        DomainBlockNotifier.removeObserver(mDomainBlockedObserver)
    }

    fun doStart(cmd: CMD_START_PROTECTION) {
        // The start runs only after the bridge has finished any disconnect it needs.
        TunnelBridge.disconnectFromVpnIfNecessary { disconnectFinished ->
            pendingStartCmd = cmd

            startFentaRel()?.let { error ->
                cmd.callback(error.wrapFullError().also { cmd.log(it) })
                // Cleared after the error callback, so an immediate failure is answered once and
                // not again by a later transition.
                pendingStartCmd = null
            }
        }
    }

    private fun startFentaRel(): FentaRelError? {
        // Already running counts as started, unless a pause is in effect whose time has run out;
        // in that case a new start is allowed.
        if (VpnController.isVpnActive() && VpnController.isTunnelOn() &&
            (!VpnController.isTunnelPaused() || !pauseTimeoutElapsed())
        ) {
            return FentaRelError.AlreadyStarted
        }

        // result codes: 0 = ready, 1 = no VPN permission, 2 = already started, 3 = starting
        when (IdsManager.prepareStart(TunnelSettings.isEnabled).errCode) {
            // Ready: go on to set up the firewall.
            0 -> {
            }

            1 -> return FentaRelError.NoVpnPermission
            2 -> return FentaRelError.AlreadyStarted
            3 -> return FentaRelError.StartingInProgress
            else -> return FentaRelError.Unknown
        }

        // With the firewall off, the disabled-observer path is what calls IdsManager.startTunnel.
        // The product id passed here is not applied, because enable is false.
        if (!IdsManager.isFirewallEnabled()) {
            setTrafficObserverState(false, false, EvroVioProvider.nimbusClientId, "", null, null)
        }
        // Null means the start was requested. Success is reported later by the On transition.
        return null
    }

    fun enableTrafficObserver(
        enable: Boolean = false,
        featureRequest: Boolean = false,
        productId: String? = null,
        whitelistId: String? = null,
        metadata: String? = null,
        openCloseTrafficObserver: IOpenCloseTrafficObserver? = null
    ) {
        SdkLogger.verboseWithTag(TAG, "enableTrafficObserver")

        // Only non-null values are applied, so earlier product, metadata and whitelist ids stay in
        // place when a config leaves them out.
        if (enable) {
            SdkLogger.verboseWithTag(TAG, "setProductId $productId")
            productId?.let { IdsManager.setProductId(it) }
            SdkLogger.verboseWithTag(TAG, "setFeatureRequest $featureRequest")
            IdsManager.setFeatureRequest(featureRequest)
            SdkLogger.verboseWithTag(TAG, "setMetaData $metadata")
            metadata?.let { IdsManager.metaData = it }
            whitelistId?.let { IdsManager.setWhitelistId(it) }
            IdsManager.enableFirewall(trafficObserver)
            openCloseTrafficObserver?.let { IdsManager.enableOpenCloseTrafficObserver(it) }
        } else {
            SdkLogger.verboseWithTag(TAG, "setFeatureRequest $featureRequest")
            IdsManager.setFeatureRequest(false)
            SdkLogger.verboseWithTag(TAG, "setMetaData $metadata")
            IdsManager.metaData = null
            IdsManager.disableFirewall()
            IdsManager.startTunnel()
        }
    }

    private fun getTunnelStatusForIntegrator(): TunnelStatus {
        // A tunnel still marked on while the service is not active is recorded as closed before
        // its state is read.
        if (!VpnController.isVpnActive() && VpnController.isTunnelOn()) {
            VpnController.addStopReason(ConnectionState.CLOSED)
        }

        // A tunnel owned by PCAAS is reported to integrators as OFF. Off with reason PAUSED is
        // reported as PAUSED, and any other Off reason as OFF.
        return when (val tunnelStatus = VpnController.getTunnelState()) {
            is VpnTunnelState.On -> if (tunnelStatus.owner == ProtectionMode.PCAAS) TunnelStatus.OFF else TunnelStatus.ON
            is VpnTunnelState.Off -> if (tunnelStatus.reason == ConnectionState.PAUSED) TunnelStatus.PAUSED else TunnelStatus.OFF
            is VpnTunnelState.Stopping -> TunnelStatus.STOPPING
            is VpnTunnelState.Starting -> TunnelStatus.STARTING
        }
    }

    private fun initFentaRel() {
        // set Nimbus Client ID & WhitelistID
        val currentUserId: String = EvroVioProvider.nimbusClientId ?: ""

        val whitelistId = wpModule?.whitelistId ?: ""
        val whitelistedApps: Set<String> = wpModule?.excludedApps
            ?: emptySet()

        IdsManager.configureWhitelist(whitelistedApps, currentUserId, whitelistId)

        // The whitelist database is initialized after the whitelist configuration is passed to
        // IdsManager.
        WhitelistDb.initialize(EvroVioProvider.context)

        VpnTunnelState.updateEvrovioCheckWpSettings()
    }

    private fun isProfileInstalled(): Boolean {
        // VpnService.prepare returns null when this app already holds the user's VPN consent.
        val activityIntent = VpnService.prepare(EvroVioProvider.context)

        return activityIntent == null
    }

    private fun requestProfileInstall(activity: Activity) {
        val intent: Intent? = VpnService.prepare(EvroVioProvider.context)
        // Nothing is shown when consent already exists. The result of the consent screen comes
        // back to the given activity with REQUEST_VPN_PERMISSION_CODE.
        if (intent != null) {
            if (intent.action == null) {
                intent.action = "android.intent.action.MAIN"
            }
            activity.startActivityForResult(intent, REQUEST_VPN_PERMISSION_CODE)
        }
    }

    private fun announceStatusChangedOnCommands(newStatus: VpnTunnelState) {
        when (newStatus) {
            is VpnTunnelState.Off -> when (newStatus.reason) {
                // Each pending field is cleared before its callback runs, so a callback that
                // issues a new command leaves that new pending command in place.
                ConnectionState.CLOSED -> pendingStopCmd?.run {
                    val response = Success(Unit)
                    pendingStopCmd?.log(response)
                    pendingStopCmd = null
                    callback(response)
                }

                // The pause command stays pending after PAUSED is sent, so the On transition on
                // resume can answer it again with RESUMED.
                ConnectionState.PAUSED -> pendingPauseCmd?.run {
                    val response = Success(PauseStatus.PAUSED)
                    pendingPauseCmd?.log(response)
                    callback(response)
                }
            }

            is VpnTunnelState.On -> {
                // An On transition answers a waiting start and a waiting pause, in that order.
                pendingStartCmd?.run {
                    val response = Success(Unit)
                    pendingStartCmd?.log(response)
                    pendingStartCmd = null
                    callback(response)
                }

                pendingPauseCmd?.run {
                    val response = Success(PauseStatus.RESUMED)
                    pendingPauseCmd?.log(response)
                    pendingPauseCmd = null
                    callback(response)
                }
            }

            else -> {
            }
        }
    }

    fun sendWPCommand(cmd: WEB_PROTECTION<*>) {
        // Each command type goes to its handler. Any other WEB_PROTECTION subtype is dropped and
        // gets no callback.
        when (cmd) {
            is CMD_START_PROTECTION -> {
                startProtection(cmd)
            }

            is CMD_STOP_PROTECTION -> {
                stopProtection(cmd)
            }

            is CMD_PAUSE_PROTECTION -> {
                pauseProtection(cmd)
            }

            is CMD_GET_STATUS -> {
                getStatus(cmd)
            }

            is CMD_ADD_WHITELIST_DOMAINS -> {
                addWhitelistDomains(cmd)
            }

            is CMD_REMOVE_WHITELIST_DOMAINS -> {
                removeWhitelistDomains(cmd)
            }

            is CMD_GET_WHITELIST_DOMAINS -> {
                getWhitelistedDomains(cmd)
            }

            is CMD_GET_THREATS -> {
                getThreats(cmd)
            }

            is CMD_GET_SCAN_REPORT -> {
                getScanReport(cmd)
            }

            is CMD_GET_TOP_CATEGORIES -> {
                getTopCategories(cmd)
            }

            is CMD_PROFILE_INSTALLED -> {
                getProfileInstalled(cmd)
            }

            is CMD_REQUEST_VPN_PERMISSION -> {
                requestVPNPermission(cmd)
            }

            is CMD_ADD_EXCLUDED_APPS -> {
                addExcludedApps(cmd)
            }

            is CMD_REMOVE_EXCLUDED_APPS -> {
                removeExcludedApps(cmd)
            }

            is CMD_GET_EXCLUDED_APPS -> {
                getExcludedApps(cmd)
            }

            else -> {
            }
        }
    }

    /**
     * Answers AlreadyStarted while the tunnel is on and owned by web protection with the service
     * running, or while a pause is in progress whose timer has not elapsed. Otherwise the mode is reset to
     * plain web protection before starting.
     */
    override fun startProtection(cmd: CMD_START_PROTECTION) {
        synchronized(mutex) {
            val isVpnOn = VpnController.isTunnelOn()
            val isServiceRunning = VpnController.isVpnActive()
            val wasPausedButNotElapsed =
                VpnController.isTunnelPaused() && !pauseTimeoutElapsed()

            SdkLogger.debugWithTag(
                TAG,
                "[WP][startProtection]: " +
                    "isVpnOn: $isVpnOn, " +
                    "isServiceRunning: $isServiceRunning, " +
                    "wasPausedButNotElapsed: $wasPausedButNotElapsed"
            )

            // Blocked only when all three hold: the tunnel is on, web protection owns it, and the
            // service is running.
            val cannotStart =
                isVpnOn && VpnController.isFentaRelActive() && isServiceRunning
            if (cannotStart or wasPausedButNotElapsed) {
                cmd.callback(FentaRelError.AlreadyStarted.wrapFullError().also { cmd.log(it) })
            } else {
                // The mode is reset before the start. If the service is already running this is
                // reported as success at once; otherwise doStart waits for the On transition.
                VpnController.applyTunnelMode()
                setTrafficObserverState()

                if (isServiceRunning) cmd.callback(Success(Unit).also { cmd.log(it) })
                else doStart(cmd)
            }
        }
    }

    override fun stopProtection(cmd: CMD_STOP_PROTECTION) {
        synchronized(mutex) {
            // A scheduled resume timer means the tunnel is paused. Cancelling that timer is
            // treated as the stop itself, with no call to doStop.
            val wasPauseCancelled = cancelPendingPauseOperation()

            if (!wasPauseCancelled) {
                // Order matters: off gives AlreadyStopped, and anything not owned by web protection
                // gives AnotherVPNProfileActive. Only the remaining case reaches doStop.
                if (VpnController.isTunnelOff()) {
                    cmd.callback(FentaRelError.AlreadyStopped.wrapFullError().also { cmd.log(it) })
                } else if (!VpnController.isFentaRelActive()) {
                    cmd.callback(FentaRelError.AnotherVPNProfileActive.wrapFullError().also { cmd.log(it) })
                } else {
                    doStop(cmd)
                }
            } else {
                // Recording CLOSED turns the paused tunnel into a plain stop, and the command is
                // answered right away because no further transition is awaited.
                VpnController.setTunnelStopReason(ConnectionState.CLOSED)
                cmd.callback(Success(Unit).also { cmd.log(it) })
            }
        }
    }

    /**
     * A zero-second pause is accepted only while the tunnel is already paused. It then registers
     * the command and posts the resume with no delay. Negative values get InvalidPauseTimeout, and
     * a pause that arrives while the tunnel is starting is refused.
     */
    override fun pauseProtection(cmd: CMD_PAUSE_PROTECTION) {
        synchronized(mutex) {
            val isTransitionStarting = VpnController.isTunnelStarting()
            if (isTransitionStarting) {
                cmd.callback(FentaRelError.AnotherVPNProfileActive.wrapFullError().also { cmd.log(it) })
                return
            }

            // Any earlier pause timer is removed first, so the new command replaces both its timer
            // and its end time.
            cancelPendingPauseOperation()

            // Off and not paused means nothing is running to pause. A paused tunnel reports as off
            // as well, so it gets past this check only through its paused flag.
            val isTunnelIdle = VpnController.isTunnelOff() && !VpnController.isTunnelPaused()
            if (isTunnelIdle) {
                cmd.callback(FentaRelError.AlreadyStopped.wrapFullError().also { cmd.log(it) })
                return
            }

            // Captured now because stopFentaRel below changes the tunnel state; it records whether
            // the tunnel was already paused when the command arrived.
            val isTransitionStopping = VpnController.isTunnelPaused()

            if (cmd.seconds == 0L) {
                if (VpnController.isTunnelPaused()) {
                    pendingPauseCmd = cmd
                } else {
                    cmd.callback(FentaRelError.InvalidPauseTimeout.wrapFullError().also { cmd.log(it) })
                    return
                }
            } else if (cmd.seconds in 1..Long.MAX_VALUE) {
                // Only a running tunnel is told to pause. An already paused tunnel just gets a new
                // timer, which extends or shortens its pause.
                if (!VpnController.isTunnelOff()) {
                    pendingPauseCmd = cmd

                    // A failed pause request is answered at once and unregistered. On success the
                    // Off/PAUSED transition answers it later.
                    stopFentaRel(true)?.let { error ->
                        cmd.callback(error.wrapFullError().also { cmd.log(it) })
                        pendingPauseCmd = null

                        return
                    }
                }
            } else {
                cmd.callback(FentaRelError.InvalidPauseTimeout.wrapFullError().also { cmd.log(it) })

                return
            }

            // When the timer fires, the tunnel start is requested again. Result 0 leaves the
            // command pending so the On transition answers it with RESUMED; every other result
            // answers it with an error and clears it.
            pauseRunnableRef = Runnable {
                SdkLogger.debugWithTag(
                    TAG,
                    "PauseRunnable started!"
                )

                val startResult = IdsManager.prepareStart(TunnelSettings.isEnabled)
                when (startResult.errCode) {
                    2 -> {
                        cmd.callback(FentaRelError.AlreadyStarted.wrapFullError().also { cmd.log(it) })
                        pendingPauseCmd = null
                    }

                    3 -> {
                        cmd.callback(FentaRelError.StartingInProgress.wrapFullError().also { cmd.log(it) })
                        pendingPauseCmd = null
                    }

                    0 -> {
                    }

                    1 -> {
                        cmd.callback(FentaRelError.NoVpnPermission.wrapFullError().also { cmd.log(it) })
                        pendingPauseCmd = null
                    }

                    else -> {
                        cmd.callback(FentaRelError.Unknown.wrapFullError().also { cmd.log(it) })
                        pendingPauseCmd = null
                    }
                }

                pauseRunnableRef = null
            }.also {
                // For example, 30 seconds gives 30,000 ms of delay and an end time 30,000 ms from
                // now. Zero seconds posts the resume at once with an end time of now.
                val pauseMillis = TimeUnit.SECONDS.toMillis(cmd.seconds)
                myHandler.postDelayed(
                    it,
                    pauseMillis,
                )

                SettingsStore.pauseEndTime = Clock.currentTimeMillis() + pauseMillis
            }

            // Only when the tunnel was already paused is PAUSED answered directly.
            if (isTransitionStopping && cmd.seconds > 0) {
                cmd.callback(Success(PauseStatus.PAUSED).also { cmd.log(it) })
            }
        }
    }

    /**
     * Asks IdsManager to stop or pause and maps its code to an error. Null means the request was
     * accepted. The firewall is reset through enableTrafficObserver whatever the result.
     */
    fun stopFentaRel(isPause: Boolean): FentaRelError? =
        // result codes: 0 = stopped, 4 = disconnecting, 5 = already stopped
        when (IdsManager.prepareStop(isPause).errCode) {
            4 -> {
                if (isPause) FentaRelError.PausingInProgress
                else FentaRelError.StoppingInProgress
            }

            5 -> FentaRelError.AlreadyStopped
            0 -> null
            else -> FentaRelError.Unknown
        }.also {
            enableTrafficObserver()
        }

    /**
     * Returns true only when a timer was actually removed. Resetting pauseEndTime to 0 makes
     * pauseTimeoutElapsed true from then on.
     */
    fun cancelPendingPauseOperation(): Boolean {
        val pauseRunnable = pauseRunnableRef
        return if (pauseRunnable != null) {
            SdkLogger.debugWithTag(
                TAG,
                "Cancelling pending pause operation"
            )

            myHandler.removeCallbacks(pauseRunnable)

            pauseRunnableRef = null
            SettingsStore.pauseEndTime = 0L
            true
        } else {
            SdkLogger.debugWithTag(
                TAG,
                "No pending pause operation to cancel"
            )

            false
        }
    }

    fun doStop(cmd: CMD_STOP_PROTECTION) {
        // Set before the stop request so the Off/CLOSED transition can answer it; it is cleared
        // again if the request fails right away.
        pendingStopCmd = cmd

        stopFentaRel(false)?.let { error ->
            cmd.callback(error.wrapFullError().also { cmd.log(it) })

            pendingStopCmd = null
        }
    }

    /**
     * Turns both the status-change and domain-blocked subscriptions on or off together.
     */
    private fun toggleListeners(isEnabled: Boolean) {
        if (isEnabled) {
            registerEvents()
        } else {
            unregisterEvents()
        }
    }

    private fun registerEvents() {
        SdkLogger.debugWithTag(TAG, "Registering FentaRel events")
        registerOnStatusChangeEvent()
        registerOnDomainBlockedEvent()
    }

    private fun unregisterEvents() {
        SdkLogger.debugWithTag(TAG, "Unregistering FentaRel events")
        unregisterOnStatusChangeEvent()
        unregisterOnDomainBlockedEvent()
    }

    fun setEnableState(isEnabled: Boolean, features: Set<String>) {
        if (!isEnabled) {
            // Disabling asks for a non-pause stop and turns off the firewall; the stop result is
            // not checked.
            IdsManager.prepareStop(false)
            IdsManager.disableFirewall()
        } else {
            // DNS servers are set up before any automatic start is attempted.
            VpnController.setupDnsServers()
            autoStartWPTunnelIfNecessary(features)
        }
    }

    /**
     * The state is eligible when web protection already owns the tunnel, or when paused and the
     * pause time has run out.
     */
    private fun isInEligibleState(): Boolean {
        val isPauseElapsed = VpnController.isTunnelPaused() && pauseTimeoutElapsed()
        return VpnController.isFentaRelActive()
            .or(isPauseElapsed)
    }

    private fun autoStartWPTunnelIfNecessary(features: Set<String>) {
        // An automatic start needs a signed-in client and the "security" feature in particular;
        // the ncc features alone enable the module but do not start the tunnel.
        val isLoggedIn = AntimalwareClient.isLoggedIn()

        val isInEligibleState = isInEligibleState()

        val hasSecurityFeature = features.contains("security")

        // Sends the start command through sendWPCommand, so it goes through the same checks as a
        // start from an integrator; its result is only logged.
        val startCmd = Runnable {
            CMD_START_PROTECTION {
                when (it) {
                    is Success ->
                        SdkLogger.debugWithTag(
                            "LOG_GEO",
                            "[autoStartWPTunnelIfNecessary] LOG_GEO: SUCCESS: ${it.response}"
                        )

                    is Error ->
                        SdkLogger.errorWithTag(
                            "LOG_GEO",
                            "[autoStartWPTunnelIfNecessary] LOG_GEO: ERROR: ${it.error}"
                        )
                }
            }.also(::sendWPCommand)
        }

        SdkLogger.debugWithTag(
            "LOG_GEO",
            "START autoStartWPTunnelIfNecessary -> isLoggedIn=$isLoggedIn; hasSecurityFeature=$hasSecurityFeature; isInEligibleState=$isInEligibleState"
        )

        if (isLoggedIn && hasSecurityFeature) {
            // Eligible states start at once. A pause that is still running schedules the start for
            // its remaining time, for example 12,000 ms when the pause ends 12 seconds from now.
            // All other states do nothing.
            if (isInEligibleState) {
                myHandler.post(startCmd)
            } else if (VpnController.isTunnelPaused()) {
                myHandler.postDelayed(startCmd, getRemainingTimeUntilPauseEndTime())
            }
        }
    }

    fun setTrafficObserverState(
        enable: Boolean = false,
        featureRequest: Boolean = false,
        productId: String? = null,
        whitelistId: String? = null,
        metadata: String? = null,
        openCloseTrafficObserver: IOpenCloseTrafficObserver? = null,
    ) {
        enableTrafficObserver(enable, featureRequest, productId, whitelistId, metadata, openCloseTrafficObserver)
        // TunnelSettings.isEnabled is the PCaaS flag read elsewhere in this object. It follows
        // enable, so a default call turns PCaaS mode off.
        TunnelSettings.isEnabled = enable

        // updateCurrentWPServiceTunnelOwnerIfOn
        if (VpnController.isTunnelOn()) {
            VpnController.setTunnelOwner(if (enable) ProtectionMode.PCAAS else ProtectionMode.WEB_PROTECTION)
        }
    }

    fun registerOnStatusChangeEvent() {
        // The hasObservers check runs on the calling thread while the actual add is posted to the
        // main thread, because LiveData.observeForever must be called on the main thread.
        if (IdsManager.isWhitelistEnabled && !IdsManager.tunnelStateLiveData.hasObservers()) {
            SdkLogger.debugWithTag(TAG, "Registering onStatusChangeEvent")
            mainHandler.post {
                IdsManager.tunnelStateLiveData.observeForever(mStatusChangedObserver)
            }
        }
    }

    fun unregisterOnStatusChangeEvent() {
        // Removal is likewise posted to the main thread, and only when some observer is attached.
        if (IdsManager.isWhitelistEnabled && IdsManager.tunnelStateLiveData.hasObservers()) {
            SdkLogger.debugWithTag(TAG, "Unregistering onStatusChangeEvent")
            mainHandler.post {
                IdsManager.tunnelStateLiveData.removeObserver(mStatusChangedObserver)
            }
        }
    }

    override fun addExcludedApps(cmd: CMD_ADD_EXCLUDED_APPS) {
        // Rejects a null or empty list and a list whose only entry is an empty string. For
        // example, [""] gets EmptyList, while ["a", ""] is accepted as it is.
        if (!cmd.excludedApps.isNullOrEmpty() &&
            (cmd.excludedApps.size != 1 || cmd.excludedApps.first().isNotEmpty())
        ) {
            // Work runs on an IO coroutine, and the callback comes from the top-level
            // addExcludedApps, not from here.
            CoroutineScope(Dispatchers.IO).launch {
                com.lantavia.webprotectiondns.sdk.commands.addExcludedApps(cmd)
            }
            return
        }
        cmd.callback(Error(EvroVioResponseError.Feature(FentaRelError.EmptyList)))
    }

    override fun addWhitelistDomains(cmd: CMD_ADD_WHITELIST_DOMAINS) {
        if (!cmd.domains.isNullOrEmpty() &&
            (cmd.domains.size != 1 || cmd.domains.first().domain.isNotEmpty())
        ) {
            CoroutineScope(Dispatchers.IO).launch {
                com.lantavia.webprotectiondns.sdk.commands.addWhitelistDomains(cmd)
            }
            return
        }
        cmd.callback(Error(EvroVioResponseError.Feature(FentaRelError.EmptyList)))
    }

    override fun removeExcludedApps(cmd: CMD_REMOVE_EXCLUDED_APPS) {
        if (!cmd.excludedApps.isNullOrEmpty() &&
            (cmd.excludedApps.size != 1 || cmd.excludedApps.first().isNotEmpty())
        ) {
            CoroutineScope(Dispatchers.IO).launch {
                com.lantavia.webprotectiondns.sdk.commands.removeExcludedApps(cmd)
            }
            return
        }
        cmd.callback(Error(EvroVioResponseError.Feature(FentaRelError.EmptyList)))
    }

    override fun removeWhitelistDomains(cmd: CMD_REMOVE_WHITELIST_DOMAINS) {
        // The same check as for the other lists, except that this domain list cannot be null, so
        // only its size and first entry are checked.
        if (cmd.domains.isNotEmpty() &&
            (cmd.domains.size != 1 || cmd.domains.first().isNotEmpty())
        ) {
            CoroutineScope(Dispatchers.IO).launch {
                com.lantavia.webprotectiondns.sdk.commands.removeWhitelistDomains(cmd)
            }
            return
        }
        cmd.callback(Error(EvroVioResponseError.Feature(FentaRelError.EmptyList)))
    }

    /**
     * Read on an IO thread; the callback is invoked on the main thread.
     */
    override fun getExcludedApps(cmd: CMD_GET_EXCLUDED_APPS) {
        CoroutineScope(Dispatchers.IO).launch {
            com.lantavia.webprotectiondns.sdk.commands.getExcludedApps(cmd)
        }
    }

    override fun getWhitelistedDomains(cmd: CMD_GET_WHITELIST_DOMAINS) {
        CoroutineScope(Dispatchers.IO).launch {
            com.lantavia.webprotectiondns.sdk.commands.getWhitelistedDomains(cmd)
        }
    }

    override fun getThreats(cmd: CMD_GET_THREATS) {
        CoroutineScope(Dispatchers.IO).launch {
            com.lantavia.webprotectiondns.sdk.commands.getThreats(cmd)
        }
    }

    override fun getScanReport(cmd: CMD_GET_SCAN_REPORT) {
        CoroutineScope(Dispatchers.IO).launch {
            com.lantavia.webprotectiondns.sdk.commands.getScanReport(cmd)
        }
    }

    override fun getTopCategories(cmd: CMD_GET_TOP_CATEGORIES) {
        CoroutineScope(Dispatchers.IO).launch {
            com.lantavia.webprotectiondns.sdk.commands.getTopCategories(cmd)
        }
    }

    override fun getProfileInstalled(cmd: CMD_PROFILE_INSTALLED) {
        // Answered synchronously with the current consent state from VpnService.prepare.
        cmd.callback(Success(isProfileInstalled()).also { cmd.log(it) })
    }

    override fun getStatus(cmd: CMD_GET_STATUS) {
        // The status goes through the same mapping as status events, so a PCAAS-owned tunnel reads
        // as OFF here too.
        val tunnelStatus = getTunnelStatusForIntegrator()
        cmd.callback(Success(tunnelStatus).also { cmd.log(it) })
    }

    override fun requestVPNPermission(cmd: CMD_REQUEST_VPN_PERMISSION) {
        if (isProfileInstalled()) {
            cmd.callback(FentaRelError.AlreadyInstalled.wrapFullError().also { cmd.log(it) })
            return
        }
        // Success means the consent screen was launched, not that the user granted permission. The
        // outcome arrives through the activity result.
        requestProfileInstall(cmd.activity)
        cmd.callback(Success(Unit).also { cmd.log(it) })
    }

    fun isModuleInitialized(): Boolean {
        return isModuleInitialized
    }
}
