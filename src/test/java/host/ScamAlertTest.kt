package host

import android.Manifest
import android.content.Intent
import android.provider.Telephony
import android.telephony.TelephonyManager
import app.alerts.SmsBroadcastManager
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.ModulesManager
import com.lantavia.zenlavex.sdk.commands.CommandsHandlerImpl
import com.lantavia.zenlavex.sdk.commands.SCAM_ALERT
import com.lantavia.zenlavex.service.ZenlaVexObserverService
import com.android.internal.telephony.GsmAlphabet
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

        // Dart's notification settings; then an SMS with a link on the cloud's bad list arrives as Android delivers it.
        host.call("evrovio", "setupThreatUrlAlertNotificationSettingsForZenlaVex", mapOf("settings" to Host.arguments(
            """{"smsAlertNotificationSettings": {"id": 6001, "title": "Scam alert", "message": "%s",
            "iconResName": "ic_notification", "iconResDefType": "drawable",
            "channelSettings": {"id": "scam", "name": "Scam alert", "description": "d", "shouldShowBadge": true}}}""")))
        host.listen("evrovio_events_scam_alert")
        host.call("evrovio", "markAsReadyToReceiveEvents")
        host.cloud.addBadLink("http://bad.example/login")
        for ((from, text) in listOf("15550001111" to "See you at http://clean.example/menu", "15551234567" to "Your parcel is held: http://bad.example/login")) {
            host.context.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).setPackage(host.context.packageName)
                .putExtra("pdus", arrayOf<Any>(deliverPdu(from, text))).putExtra("format", "3gpp"))
        }
        host.waitFor(8000) { "Dangerous link detected" in host.notificationTitles() }
        // Only the bad link alerts; each checked SMS reaches Dart as an event with its verdict.
        assertEquals(host.notificationTitles().toString(), 1, host.notificationTitles().count { it == "Dangerous link detected" })
        val events = host.log.filter { it.startsWith("event evrovio_events_scam_alert") }
        assertTrue(host.log.toString(), events.any { "bad.example" in it && "\\\"isClean\\\":false" in it } &&
            events.none { "clean.example" in it && "\\\"isClean\\\":false" in it })
    }

    /** An SMS-DELIVER PDU (3GPP) as the radio hands it to Android. */
    private fun deliverPdu(from: String, text: String): ByteArray {
        val bcd = (from + "F".repeat(from.length % 2)).chunked(2).joinToString("") { "${it[1]}${it[0]}" }
        val head = "0004" + "%02X".format(from.length) + "91" + bcd + "0000" + "62121610000000"
        return head.chunked(2).map { it.toInt(16).toByte() }.toByteArray() + GsmAlphabet.stringToGsm7BitPacked(text)
    }
}
