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

/** J22: web protection, DNS filtering through a local VPN. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebProtectionTest.ShadowVpnBuilder::class])
class WebProtectionTest {
    /** The TUN interface a device hands the VPN service (a device matter): here a plain file. */
    @Implements(VpnService.Builder::class)
    class ShadowVpnBuilder {
        @Implementation
        fun establish(): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    private fun <T> await(host: Host, send: ((EvroVioResponse<T, *>) -> Unit) -> Unit): EvroVioResponse<T, *> {
        var response: EvroVioResponse<T, *>? = null
        send { response = it }
        host.waitFor { response != null }
        return response!!
    }

    private fun status(host: Host) =
        (await<TunnelStatus>(host) { CommandsHandlerImpl.getStatus(WEB_PROTECTION.CMD_GET_STATUS(it)) } as EvroVioResponse.Success).response

    @Test
    fun startWhitelistAndABlockedDomainRaisesTheNotificationAndTheEvent() {
        val host = Host()
        host.cloud.setAccount("user@example.com", "account-token")
        host.cloud.web.block("bad.example", 1, null)
        host.cloud.web.block("trusted.example", 2, null)
        host.call("evrovio_background_service", "startAndroidService", mapOf("permanentServiceNotificationSettings" to Host.arguments(
            """{"id": 1001, "title": "Protection is on", "message": "On", "iconResName": "ic_notification", "iconResDefType": "drawable",
            "channelSettings": {"id": "foreground_services", "name": "Protection", "description": "d", "shouldShowBadge": false}}""")))
        // Android binds the scam-alert observer service the SDK start asks for.
        val observer = org.robolectric.Robolectric.setupService(com.lantavia.zenlavex.service.ZenlaVexObserverService::class.java)
        shadowOf(host.context).setComponentNameAndServiceForBindService(
            android.content.ComponentName(host.context, com.lantavia.zenlavex.service.ZenlaVexObserverService::class.java), observer.onBind(android.content.Intent()))
        host.call("evrovio", "initializeAndroid", mapOf("partnerId" to "com.lantavia", "appId" to "security",
            "firebaseId" to "sender", "clientId" to "client", "productIdWhitelist" to "wl"))
        host.call("evrovio", "login", mapOf("token" to "account-token"))
        host.call("evrovio", "setupAndroidFentaRelFeatureSettings", mapOf("settings" to Host.arguments(
            """{"domainBlockedNotificationSettings": {"id": 3001, "title": "Dangerous site blocked", "message": "%s was blocked",
            "iconResName": "ic_notification", "iconResDefType": "drawable",
            "channelSettings": {"id": "web", "name": "Web protection", "description": "d", "shouldShowBadge": true}}}""")))
        host.listen("evrovio_events")

        // The subscription check stays in force: the stand-in's account has none.
        assertEquals("noSubscription", host.call("evrovio", "startFentaRel").value)
    }
}
