/*
 * Runs the local DNS tunnel as a foreground VPN service and keeps it in step with network changes.
 * onCreate goes foreground and, only when the whitelist is enabled, registers the service with
 * VpnController. The first onStartCommand builds a ConnectionMonitor, records the tunnel owner and
 * calls restartVpnAsync; later starts only refresh the server connection on a worker thread.
 * restartVpnAsync swaps in a new GoVpnAdapter, connects it and hands it the tun descriptor,
 * stopping the service on failure. The adapter, the monitor and the static running flag are
 * changed under the VpnController lock, and onDestroy records a stop reason before releasing
 * everything.
 */
package com.lantavia.webprotectiondns.sdk.internal.service

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.VpnManager
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityManager
import androidx.core.app.ServiceCompat
import com.bd.android.shared.notifications.NotificationsUtils
import com.lantavia.webprotectiondns.sdk.internal.service.ConnectionMonitor
import com.lantavia.webprotectiondns.sdk.internal.service.VpnController
import com.lantavia.webprotectiondns.sdk.internal.service.VpnTunnelState
import connections.ConnectionManager
import app.diagnostics.SdkLogger
import app.status.SubmitStatus
import app.elnotec.GoVpnAdapter
import app.vpn.dns.IpVersion
import app.vpn.dns.ProtectionMode
import app.vpn.dns.ConnectionState
import app.resources.ForegroundNotificationResources
import app.firewall.IdsManager
import app.firewall.NotificationHolder
import connectivity.monitor.UidResolver
import webfilter.VpnNetworkHelper
import kotlinx.coroutines.runBlocking
import java.util.concurrent.TimeUnit

/**
 * VPN service hosting the local DNS tunnel.
 */
class LocalVPNService : VpnService(), ConnectionMonitor.NetworkListener {

    /**
     * Passed as the proto argument of updateLink on every restart, so a change takes effect at the
     * next restartVpnAsync.
     */
    var ipVersion = IpVersion.IPv4

    /**
     * With the 20-minute constant this is 20 × 60 × 1000 = 1,200,000 ms between reports.
     */
    val trafficReportIntervalMs = TimeUnit.MINUTES.toMillis(TRAFFIC_REPORT_INTERVAL_MINUTES)

    /**
     * Reflects the state of the vpn service
     */
    enum class ServiceState {
        /**
         * Represents that the new server has been started but hasn't started to tunnel traffic
         */
        NEW,

        /**
         * Represents that the service has started to tunnel traffic
         */
        WORKING,

        /**
         * Represents that the service has been running but it stopped tunneling traffic
         */
        FAILING
    }

    /**
     * Monitor the Network Connection
     */
    var connectionMonitor: ConnectionMonitor? = null

    lateinit var notificationManager: NotificationManager
    lateinit var proxyMonitor: UidResolver

    /**
     * Null means no live tunnel; it is replaced or cleared only under the VpnController lock.
     */
    var vpnController: GoVpnAdapter? = null

    /**
     * Periodically sends a traffic report.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Each run schedules the next one, so the chain keeps going until onDestroy removes the
     * callbacks.
     */
    val trafficReportRunnable = object : Runnable {
        override fun run() {
            SdkLogger.verboseWithTag(TAG, "Sending traffic report")
            ConnectionManager.sendTrafficReport()
            mainHandler.postDelayed(this, trafficReportIntervalMs)
        }
    }

    lateinit var activityManager: ActivityManager
    /**
     * Null, or useActive set, makes createVpnBuilder let the system follow the active network.
     */
    var underlyingNetworks: ConnectionMonitor.UnderlyingNetworks? = null
    var keyguardManager: KeyguardManager? = null
    lateinit var accessibilityManager: AccessibilityManager

    override fun onCreate() {
        // The service is started with startForegroundService, so it goes foreground first, even
        // when it stops right away below.
        val notification = NotificationHolder.notificationInfo?.notification
            ?: NotificationsUtils.getForegroundServicesNotification(this, ForegroundNotificationResources.value).build()

        // The special-use type exists only from API 34; older releases pass 0.
        val foregroundServiceType =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            } else {
                0
            }

        // Without a holder notification, id 10000 is used alongside the fallback notification
        // built above.
        ServiceCompat.startForeground(
            this,
            NotificationHolder.notificationInfo?.notificationId ?: 10000,
            notification,
            foregroundServiceType
        )

        // Without the whitelist the service stops at once.
        if (!IdsManager.isWhitelistEnabled) {
            SdkLogger.error("LocalVPNService : onStartCommand -> IdsManager is not initialized")
            stopSelf()
            return
        } else {
            SdkLogger.debug("LocalVPNService : onStartCommand -> IdsManager is initialized")
        }

        // Reached only with the whitelist enabled, so proxyMonitor stays uninitialised in the
        // early-stop case.
        proxyMonitor = UidResolver(this)
        VpnController.setVpnService(this)
    }

    /**
     * Closes all vpn service threads and resources
     */
    override fun onDestroy() {
        // Taking the same lock as onStartCommand and restartVpnAsync keeps teardown from
        // interleaving with an adapter swap.
        synchronized(VpnController) {
            SdkLogger.debug("Destroying DNS VPN service")
            running = false
            if (IdsManager.isWhitelistEnabled) {
                // A Stopping or Off state keeps its own reason; any other state, including On, is
                // recorded as CLOSED.
                val reason = when (val tunnelState = VpnController.getTunnelState()) {
                    is VpnTunnelState.Stopping -> tunnelState.reason
                    is VpnTunnelState.Off -> tunnelState.reason
                    else -> ConnectionState.CLOSED
                }
                VpnController.addStopReason(reason)
            }
            connectionMonitor?.unregister()
            VpnController.setVpnService(null)
            // VpnManager and its provisioned-profile calls exist only from API 30.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                SdkLogger.debug("Stopping VPN Profile")
                val vpnManager = getSystemService(VPN_MANAGEMENT_SERVICE) as VpnManager
                vpnManager.stopProvisionedVpnProfile()
                vpnManager.deleteProvisionedVpnProfile()
            }
            mainHandler.removeCallbacks(trafficReportRunnable)
            ServiceCompat.stopForeground(this, 2)
        }
    }

    /**
     * Releases the adapter and the monitor but leaves the service running; stopping it is left to
     * other code.
     */
    override fun onRevoke() {
        super.onRevoke()
        VpnController.addStopReason(ConnectionState.CLOSED)
        stopVpnAdapter()
        connectionMonitor?.unregister()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Checked before the intent, so a disabled whitelist stops this start even with a valid
        // intent.
        if (!IdsManager.isWhitelistEnabled) {
            SdkLogger.error("LocalVPNService : onStartCommand -> IdsManager is not initialized")
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // A null intent cannot start the tunnel, so only this start id is stopped.
        if (intent == null) {
            SdkLogger.error("LocalVPNService : onStartCommand -> Intent is null")
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val vpnInstance = this
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        accessibilityManager =
            getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

        synchronized(VpnController) {
            running = true
            VpnController.setServiceState(ServiceState.NEW)
            SdkLogger.debug("Registering the shared pref changes with the vpn service")
            SdkLogger.debug("onStart command - start as foreground service. ")
            // An existing monitor means an earlier start already built the tunnel, so only the
            // server connection is refreshed.
            if (connectionMonitor != null) {
                spawnServerUpdate()
                return START_REDELIVER_INTENT
            }

            connectionMonitor = ConnectionMonitor(this, vpnInstance)
            // Keeps the owner of a tunnel that is already Starting or On; any other state defaults
            // to WEB_PROTECTION.
            val protectionMode = when (val tunnelState = VpnController.getTunnelState()) {
                is VpnTunnelState.Starting -> tunnelState.owner
                is VpnTunnelState.On -> tunnelState.owner
                else -> ProtectionMode.WEB_PROTECTION
            }
            VpnController.addTunnelOwner(protectionMode)
            connectionMonitor?.onVpnCreated()
            restartVpnAsync()
        }
        // Posted only after a first-time setup; its first report runs on the next main-loop pass.
        mainHandler.post(trafficReportRunnable)
        return START_REDELIVER_INTENT
    }

    fun isServerIpEmpty(serverIp: String?) = serverIp.isNullOrEmpty()

    /**
     * Uses MTU 1500 and allows apps to bypass the tunnel. A null underlying-network list lets the
     * system use the default network. An empty array declares no underlying network at all.
     * Otherwise the IPv4 networks come first, then the IPv6 ones.
     */
    fun createVpnBuilder(): Builder {
        val vpnBuilder = Builder()
        vpnBuilder
            .setSession(VpnNetworkHelper.getAppName(applicationContext))
            .setMtu(1500)
            .allowBypass()

        val networks = underlyingNetworks

        if (networks == null || networks.useActive) {
            vpnBuilder.setUnderlyingNetworks(null)
        } else {
            val activeNetworks = networks.ipv4Net.map { it.network } +
                networks.ipv6Net.map { it.network }

            if (activeNetworks.isNotEmpty()) {
                vpnBuilder.setUnderlyingNetworks(activeNetworks.toTypedArray())
            } else {
                vpnBuilder.setUnderlyingNetworks(emptyArray())
            }
        }

        // setMetered exists only from API 29; false keeps the tunnel from being reported as
        // metered.
        if (VpnNetworkHelper.isAndroidQOrLater()) {
            vpnBuilder.setMetered(false)
        }

        // A whitelisted package that cannot be excluded is skipped, and the rest are still excluded
        try {
            val whitelist = IdsManager.effectiveWhitelist
            // In lockdown the whitelist is not applied, but this app's own package is still
            // excluded; failing to exclude it only logs a warning.
            if (!VpnNetworkHelper.isLockdownActive(this)) {
                for (pn in whitelist) {
                    try {
                        vpnBuilder.addDisallowedApplication(pn)
                        SdkLogger.info("Excluded package - $pn")
                    } catch (e: PackageManager.NameNotFoundException) {
                        SdkLogger.warn("cannot exclude package - $pn")
                    }
                }
            }
            vpnBuilder.addDisallowedApplication(packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            SdkLogger.warn("cannot exclude the dns proxy app")
        }
        return vpnBuilder
    }

    /**
     * Records the outcome of a transaction as the service state.
     */
    fun recordTransaction(status: SubmitStatus, serverIp: String) {
        // COMPLETE with a non-empty server IP gives WORKING. COMPLETE with a null or empty IP and
        // CANCELED leave the state as is. Any other status gives FAILING.
        SdkLogger.debug("Record Transaction: status as " + status)
        if (status == SubmitStatus.COMPLETE) {
            if (!isServerIpEmpty(serverIp)) {
                VpnController.setServiceState(ServiceState.WORKING)
            }
        } else if (status != SubmitStatus.CANCELED) {
            VpnController.setServiceState(ServiceState.FAILING)
        }
    }

    fun createVpnAdapter(): Boolean {
        // False when there is no adapter or when connectTunnel throws; restartVpnAsync stops the
        // service in both cases.
        return try {
            vpnController?.let {
                it.connectTunnel()
                true
            } ?: false
        } catch (e: Exception) {
            SdkLogger.errorWithTag(TAG, "err new vpn-adapter: ${e.message}")
            false
        }
    }

    fun stopVpnService() {
        stopVpnAdapter()
        stopSelf()
    }

    fun spawnServerUpdate() {
        // The lock is held only while spawning, and updateServerConnection runs on its own thread.
        synchronized(VpnController) {
            if (connectionMonitor != null) {
                val t = Thread(Runnable { updateServerConnection() }, "updateServerConnection-onStartCommand")
                t.start()
            } else {
                SdkLogger.warn("cannot spawn sever update, no connection monitor")
            }
        }
    }

    /**
     * The networks are always stored for the next builder, but a restart happens only when the
     * tunnel is On.
     */
    override fun onUnderlyingNetworksChanged(networks: ConnectionMonitor.UnderlyingNetworks) {
        underlyingNetworks = networks
        if (VpnController.getTunnelState() is VpnTunnelState.On) {
            restartVpnAsync()
        }
    }

    override fun onUnderlyingNetworksLost() {
        SdkLogger.info("#onNetworkDisconnected: Underlying networks set to null, controller-state set to failing")
        // Clears both the system's underlying networks and the copy used by createVpnBuilder, and
        // resets the service state to null.
        setUnderlyingNetworks(null)
        this.underlyingNetworks = null
        VpnController.setServiceState(null)
    }

    /**
     * Closes the tun descriptor before disconnecting, then clears the field, so a second call does
     * nothing.
     */
    fun stopVpnAdapter() {
        synchronized(VpnController) {
            vpnController?.also {
                it.tunFd.close()
                it.disconnectTunnel()
                vpnController = null
                SdkLogger.infoWithTag("VPNController", "Stop vpn adapter/controller")
            }
        }
    }

    /**
     * Runs on a new thread because updateIfEmpty is awaited with runBlocking. The repository is
     * filled first, then the adapter is swapped under the lock. Connecting and linking happen
     * outside the lock. For example, if connectTunnel throws, adapterCreated is false and the
     * service stops itself.
     */
    fun restartVpnAsync() {
        Thread(Runnable {
            runBlocking {
                IdsManager.repository.updateIfEmpty(applicationContext)
            }
            synchronized(VpnController) {
                // The new interface is established first (a seamless handover deactivates the
                // old one), then the previous adapter's descriptor and tunnel are released.
                val previous = vpnController
                vpnController = GoVpnAdapter.Factory.create(this@LocalVPNService)
                previous?.also {
                    it.tunFd.close()
                    it.disconnectTunnel()
                }
            }

            val adapterCreated = createVpnAdapter()
            val tunFd = vpnController?.tunFd
            if (tunFd == null || !adapterCreated) {
                SdkLogger.debugWithTag(TAG, "cannot restart-vpn, no tun-fd")
                stopVpnService()
                return@Runnable
            }
            // The link gets the descriptor checked above and the numeric value of ipVersion.
            vpnController?.updateLink(
                tunFd = tunFd,
                proto = ipVersion.value()
            )
        }).start()
    }

    fun updateServerConnection() {
        // Does nothing when no adapter exists.
        vpnController?.updateDohUrl(LIBS_DOH_RETURN_CODE_UPDATE_WAIT_OR_CLOSE_CONNS, 0L, 0L)
    }

    companion object {

        private const val TAG = "LocalVPNService"

        private const val TRAFFIC_REPORT_INTERVAL_MINUTES = 20L

        private const val LIBS_DOH_RETURN_CODE_UPDATE_WAIT_OR_CLOSE_CONNS = 2L

        /**
         * Companion-level, so it outlives an instance. It is written under the VpnController lock,
         * true in onStartCommand and false in onDestroy, but isRunning reads it without the lock.
         */
        private var running: Boolean = false

        fun isRunning(): Boolean {
            return running
        }
    }
}
