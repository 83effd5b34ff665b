package host

import android.app.NotificationManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.ModulesManager
import com.lantavia.webprotectiondns.sdk.commands.CommandsHandlerImpl
import com.lantavia.webprotectiondns.sdk.commands.TunnelStatus
import com.lantavia.webprotectiondns.sdk.commands.WEB_PROTECTION
import com.lantavia.webprotectiondns.sdk.commands.WhitelistedDomain
import com.lantavia.webprotectiondns.sdk.internal.service.LocalVPNService
import com.squareup.moshi.Moshi
import intra.Tunnel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import android.content.Intent
import android.os.Looper
import app.firewall.IdsManager
import app.firewall.ProtectionSetting
import com.lantavia.webprotectiondns.sdk.commands.ConnectionInfo
import com.lantavia.webprotectiondns.sdk.commands.PauseStatus
import com.lantavia.webprotectiondns.sdk.commands.FentaRelError
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.webprotectiondns.sdk.internal.service.VpnController
import java.time.Duration
import org.json.JSONObject

/** Web protection, DNS filtering through a local VPN. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebProtectionTest.ShadowVpnBuilder::class, WebProtectionTest.ShadowTunDescriptor::class])
class WebProtectionTest {
    /** The TUN interface a device hands the VPN service (a device matter): here a plain file. */
    @Implements(VpnService.Builder::class)
    class ShadowVpnBuilder {
        @RealObject lateinit var builder: VpnService.Builder

        /** The apps the tunnel leaves out (Android looks them up in its package manager). */
        @Implementation
        fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also { disallowed += packageName }

        // Android parses the text forms with a method of its own InetAddress.
        @Implementation
        fun addAddress(address: String, prefix: Int): VpnService.Builder = builder.addAddress(java.net.InetAddress.getByName(address), prefix)

        @Implementation
        fun addRoute(address: String, prefix: Int): VpnService.Builder = builder.addRoute(java.net.InetAddress.getByName(address), prefix)

        @Implementation
        fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(java.net.InetAddress.getByName(address))

        companion object {
            val disallowed = mutableListOf<String>()
        }

        @Implementation
        fun establish(): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    /** Robolectric reads a descriptor's number from a JDK field that Java 17 keeps closed; the TUN's number is a device matter. */
    @Implements(ParcelFileDescriptor::class)
    class ShadowTunDescriptor : org.robolectric.shadows.ShadowParcelFileDescriptor() {
        @Implementation
        public override fun getFd(): Int = 100

        @Implementation
        public override fun close() {
        }
    }

    private fun <T> await(host: Host, send: ((EvroVioResponse<T, *>) -> Unit) -> Unit): EvroVioResponse<T, *> {
        var response: EvroVioResponse<T, *>? = null
        send { response = it }
        host.waitFor { selfStopped(host); response != null }
        return response!!
    }

    /** Android ends a service that stopped itself (Robolectric only records the stopSelf). */
    private fun selfStopped(host: Host) {
        val service = host.service(LocalVPNService::class.java) ?: return
        if (shadowOf(service).isStoppedBySelf) host.context.stopService(Intent(host.context, LocalVPNService::class.java))
    }

    private fun status(host: Host) =
        (await<TunnelStatus>(host) { CommandsHandlerImpl.getStatus(WEB_PROTECTION.CMD_GET_STATUS(it)) } as EvroVioResponse.Success).response

    @Test
    fun startWhitelistAndABlockedDomainRaisesTheNotificationAndTheEvent() {
        val host = Host()
        host.cloud.setAccount("user@example.com", "account-token")
        host.cloud.web.block("bad.example", 1, "1a")
        host.cloud.web.block("trusted.example", 2, null)
        host.call("evrovio_background_service", "startAndroidService", mapOf("permanentServiceNotificationSettings" to Host.arguments(
            """{"id": 1001, "title": "Protection is on", "message": "On", "iconResName": "ic_notification", "iconResDefType": "drawable",
            "channelSettings": {"id": "foreground_services", "name": "Protection", "description": "d", "shouldShowBadge": false}}""")))
        host.call("evrovio", "initializeAndroid", mapOf("partnerId" to "com.lantavia", "appId" to "security",
            "firebaseId" to "sender", "clientId" to "client", "productIdWhitelist" to "wl"))
        host.call("evrovio", "login", mapOf("token" to "account-token"))
        host.call("evrovio", "setupAndroidFentaRelFeatureSettings", mapOf("settings" to Host.arguments(
            """{"domainBlockedNotificationSettings": {"id": 3001, "title": "Dangerous site blocked", "message": "%s was blocked",
            "iconResName": "ic_notification", "iconResDefType": "drawable",
            "channelSettings": {"id": "web", "name": "Web protection", "description": "d", "shouldShowBadge": true}}}""")))
        host.listen("evrovio_events")
        host.call("evrovio", "markAsReadyToReceiveEvents")

        // The subscription check stays in force: the stand-in's account has none.
        assertEquals("noSubscription", host.call("evrovio", "startFentaRel").value)

        // Behind the check: the subscription grants the feature.
        ModulesManager.sendOnFeaturesUpdated(setOf("security"))
        host.waitFor { IdsManager.tunnelStateLiveData.hasObservers() }
        // Without VPN consent the start asks for it: the consent screen opens for request code 300.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        assertEquals(false, (await<Boolean>(host) { CommandsHandlerImpl.getProfileInstalled(WEB_PROTECTION.CMD_PROFILE_INSTALLED(it)) } as EvroVioResponse.Success).response)
        val refused = await<Unit>(host) { CommandsHandlerImpl.startProtection(WEB_PROTECTION.CMD_START_PROTECTION(it)) }
        assertEquals(refused.toString(), FentaRelError.NoVpnPermission, ((refused as EvroVioResponse.Error).error as EvroVioResponseError.Feature).error)
        assertTrue(await<Unit>(host) { CommandsHandlerImpl.requestVPNPermission(WEB_PROTECTION.CMD_REQUEST_VPN_PERMISSION(host.activity, it)) } is EvroVioResponse.Success)
        assertEquals(300, shadowOf(host.activity).nextStartedActivityForResult.requestCode)
        // The user consents: the start runs the VPN service and its tunnel.
        ShadowVpnService.setPrepareResult(null)
        assertEquals(true, (await<Boolean>(host) { CommandsHandlerImpl.getProfileInstalled(WEB_PROTECTION.CMD_PROFILE_INSTALLED(it)) } as EvroVioResponse.Success).response)
        assertTrue(await<Unit>(host) { CommandsHandlerImpl.startProtection(WEB_PROTECTION.CMD_START_PROTECTION(it)) } is EvroVioResponse.Success)
        assertEquals(TunnelStatus.ON, status(host))
        assertTrue(host.waitFor { tunnel(host) != null })

        // Two whitelisted domains, one removed again.
        await<Unit>(host) { CommandsHandlerImpl.addWhitelistDomains(WEB_PROTECTION.CMD_ADD_WHITELIST_DOMAINS(setOf(WhitelistedDomain("trusted.example"), WhitelistedDomain("other.example")), it)) }
        val whitelisted = { (await<Set<WhitelistedDomain>>(host) { CommandsHandlerImpl.getWhitelistedDomains(WEB_PROTECTION.CMD_GET_WHITELIST_DOMAINS(it)) } as EvroVioResponse.Success).response.map { it.domain }.toSet() }
        assertTrue(host.waitFor { whitelisted() == setOf("trusted.example", "other.example") })
        await<Unit>(host) { CommandsHandlerImpl.removeWhitelistDomains(WEB_PROTECTION.CMD_REMOVE_WHITELIST_DOMAINS(setOf("other.example"), it)) }
        assertTrue(host.waitFor { whitelisted() == setOf("trusted.example") })

        // DNS queries through the tunnel: the listed domain is blocked (notification 3001 and the event), the whitelisted one is not.
        assertEquals(listOf("0.0.0.0"), query(host, "bad.example"))
        assertTrue(host.log.toString(), host.waitFor {
            host.log.any { it.startsWith("event evrovio_events") && "EVT_DOMAIN_BLOCKED" in it && "bad.example" in it } })
        assertTrue(host.waitFor { shadowOf(host.context.getSystemService(NotificationManager::class.java)).getNotification(3001) != null })
        assertEquals(emptyList<String>(), query(host, "trusted.example"))
        assertEquals(listOf("bad.example", "trusted.example"), host.cloud.web.blockedQueries())
        host.idle()
        assertEquals(1, host.log.count { it.startsWith("event evrovio_events") && "EVT_DOMAIN_BLOCKED" in it })

        // The reports of the cloud for the dates asked: the blocked domain today, none the day before.
        val today = java.time.LocalDate.now().toString()
        val yesterday = java.time.LocalDate.now().minusDays(1).toString()
        fun result(response: EvroVioResponse<JSONObject, *>) = (response as EvroVioResponse.Success).response.get("result").toString()
        assertTrue(result(await(host) { CommandsHandlerImpl.getThreats(WEB_PROTECTION.CMD_GET_THREATS(today, today, 5, it)) }).contains("\"object\":\"bad.example\""))
        assertEquals("[]", result(await(host) { CommandsHandlerImpl.getThreats(WEB_PROTECTION.CMD_GET_THREATS(yesterday, yesterday, 5, it)) }))
        assertTrue(result(await(host) { CommandsHandlerImpl.getTopCategories(WEB_PROTECTION.CMD_GET_TOP_CATEGORIES(today, 5, it)) }).contains("\"category\":\"1a\""))
        assertEquals("[]", result(await(host) { CommandsHandlerImpl.getTopCategories(WEB_PROTECTION.CMD_GET_TOP_CATEGORIES(yesterday, 5, it)) }))
        // A parental-control config turns the traffic observer on; the tunnel reports a connection and the 20-minute report sends it.
        ModulesManager.sendEvent(ProtectionSetting.ProtectionConfig(isEnable = true, productId = "client"))
        VpnController.getTrafficObserver()!!.incomingTraffic(ConnectionInfo("Chat", "com.example.chat", 10123, "93.184.216.34", 443, 6, "chat.example"))
        Thread.sleep(500)
        host.service(LocalVPNService::class.java)!!.trafficReportRunnable.run()
        assertTrue(host.waitFor { "\"dns_requests\":1" in result(await(host) { CommandsHandlerImpl.getScanReport(WEB_PROTECTION.CMD_GET_SCAN_REPORT(today, today, it)) }) })
        assertEquals("{\"dns_requests\":0,\"blocked\":0}", result(await(host) { CommandsHandlerImpl.getScanReport(WEB_PROTECTION.CMD_GET_SCAN_REPORT(yesterday, yesterday, it)) }))
        ModulesManager.sendEvent(ProtectionSetting.ProtectionConfig())

        // Excluding an app restarts the tunnel; the list follows adds and removes.
        val starts = { host.log.count { it.startsWith("service " + LocalVPNService::class.java.name) } }
        val before = starts()
        await<Unit>(host) { CommandsHandlerImpl.addExcludedApps(WEB_PROTECTION.CMD_ADD_EXCLUDED_APPS(setOf("com.example.chat", "com.example.mail"), it)) }
        await<Unit>(host) { CommandsHandlerImpl.removeExcludedApps(WEB_PROTECTION.CMD_REMOVE_EXCLUDED_APPS(setOf("com.example.mail"), it)) }
        assertEquals(setOf("com.example.chat"), (await<Set<String>>(host) { CommandsHandlerImpl.getExcludedApps(WEB_PROTECTION.CMD_GET_EXCLUDED_APPS(it)) } as EvroVioResponse.Success).response)
        assertTrue(host.log.toString(), host.waitFor { selfStopped(host); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); starts() > before && status(host) == TunnelStatus.ON && tunnel(host) != null })
        assertTrue(ShadowVpnBuilder.disallowed.toString(), "com.example.chat" in ShadowVpnBuilder.disallowed)

        // A pause of 5 s: paused at once, resumed when the time is up; then stopped.
        val pause = mutableListOf<Any?>()
        CommandsHandlerImpl.pauseProtection(WEB_PROTECTION.CMD_PAUSE_PROTECTION(5) { pause += (it as EvroVioResponse.Success).response })
        assertTrue(host.waitFor { selfStopped(host); pause == listOf(PauseStatus.PAUSED) })
        assertEquals(TunnelStatus.PAUSED, status(host))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(pause.toString(), host.waitFor { selfStopped(host); pause == listOf(PauseStatus.PAUSED, PauseStatus.RESUMED) })
        assertEquals(TunnelStatus.ON, status(host))
        assertTrue(await<Unit>(host) { CommandsHandlerImpl.stopProtection(WEB_PROTECTION.CMD_STOP_PROTECTION(it)) } is EvroVioResponse.Success)
        assertEquals(TunnelStatus.OFF, status(host))
        assertEquals(null, host.service(LocalVPNService::class.java))
    }

    /** A DNS query on the TUN: the tunnel answers it on its own thread, as the native one does. */
    private fun query(host: Host, domain: String): List<String> {
        var answer: List<String>? = null
        Thread { answer = tunnel(host)!!.query(domain) }.start()
        host.waitFor { answer != null }
        return answer!!
    }

    /** The tunnel the running VPN service connected (its DNS packets are queries to it). */
    private fun tunnel(host: Host): Tunnel? = host.service(LocalVPNService::class.java)?.vpnController
        ?.let { ReflectionHelpers.getField<Tunnel?>(it, "tunnel") }
}
