package host

import android.Manifest
import android.telephony.TelephonyManager
import app.alerts.SmsBroadcastManager
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.ModulesManager
import com.lantavia.zenlavex.sdk.commands.CommandsHandlerImpl
import com.lantavia.zenlavex.sdk.commands.SCAM_ALERT
import com.lantavia.zenlavex.service.ZenlaVexObserverService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J16: scam alert, from the start and behind the subscription check at the feature's command handler. */
@RunWith(RobolectricTestRunner::class)
class ScamAlertTest {
    @Test
    fun smsScanOnStartsTheObserverWithItsSmsSensorListening() {
        val host = Host()
        shadowOf(host.context).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS)
        shadowOf(host.context.getSystemService(TelephonyManager::class.java)!!).setSimState(TelephonyManager.SIM_STATE_READY)
        host.cloud
        host.bindable(ZenlaVexObserverService::class.java)
        host.call("evrovio_background_service", "startAndroidService", Host.arguments(
            """{"permanentServiceNotificationSettings": {"id": 1001, "title": "Protection is on", "message": "On",
            "iconResName": "ic_notification", "iconResDefType": "drawable",
            "channelSettings": {"id": "foreground_services", "name": "Protection", "description": "d", "shouldShowBadge": false}}}"""))
        host.call("evrovio", "initializeAndroid", mapOf("partnerId" to "com.lantavia", "appId" to "com.lantavia.security",
            "firebaseId" to "sender", "clientId" to "client"))

        val replies = mutableListOf<Any?>()
        CommandsHandlerImpl.sendSetSmsScanStatus(SCAM_ALERT.CMD_SET_SMS_SCAN_STATUS(true) { replies += it })
        CommandsHandlerImpl.sendGetSmsScanStatus(SCAM_ALERT.CMD_GET_SMS_SCAN_STATUS { replies += (it as EvroVioResponse.Success).response })
        // The subscription grants the feature: the handler starts protection and registers its alerts.
        ModulesManager.sendOnFeaturesUpdated(setOf("scam_alert"))
        host.idle()
        Thread.sleep(1500)
        host.idle()

        assertTrue(replies.toString(), replies[0] is EvroVioResponse.Success<*>)
        assertEquals(true, replies[1])
        assertNotNull(host.service(ZenlaVexObserverService::class.java))
        assertTrue(host.log.toString(), host.log.any { it.startsWith("service com.lantavia.zenlavex.service.ZenlaVexObserverService") })
        assertTrue(SmsBroadcastManager.isEnabled())
    }
}
