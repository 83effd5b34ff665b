package host

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.os.UserHandle
import android.provider.Settings
import android.provider.Telephony
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.telephony.TelephonyManager
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.resids.ViewIds
import app.alerts.SmsBroadcastManager
import app.settings.SettingsStore
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.ModulesManager
import com.lantavia.zenlavex.sdk.commands.CommandsHandlerImpl
import com.lantavia.zenlavex.sdk.commands.SCAM_ALERT
import com.lantavia.zenlavex.sdk.commands.ZenlaVexPermission
import com.lantavia.zenlavex.service.ZenlaVexObserverService
import com.android.internal.telephony.GsmAlphabet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystem
import java.util.concurrent.TimeUnit

@Suppress("UNCHECKED_CAST")
private val LISTENER = Class.forName("com.lantavia.lambada.sensors.NotificationsSensor\$NotificationService") as Class<NotificationListenerService>

/** Scam alert, from the start and behind the subscription check at the feature's command handler. */
@RunWith(RobolectricTestRunner::class)
class ScamAlertTest {
    @Test
    fun smsAndNotificationsWithABadLinkRaiseTheAlertNotificationAndEvent() {
        val host = Host()
        shadowOf(host.context).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS)
        shadowOf(host.context.getSystemService(TelephonyManager::class.java)!!).setSimState(TelephonyManager.SIM_STATE_READY)
        ShadowSettings.setCanDrawOverlays(true)
        host.cloud.setAccount("user@example.com", "account-token")
        host.startProtectionAndInitialize()
        host.call("evrovio", "login", mapOf("token" to "account-token"))
        // The subscription check stays in force: the stand-in's account has none.
        assertEquals("noSubscription", host.call("evrovio", "setSmsScanStatus", mapOf("status" to true)).value)
        assertEquals(Host.Reply("success", true), host.call("evrovio", "hasSmsPermissionInManifest"))

        // Dart's settings: alert notifications, the alert overlay and the activation reminder.
        host.call("evrovio", "setupThreatUrlAlertNotificationSettingsForZenlaVex", mapOf("settings" to Host.arguments(
            """{"smsAlertNotificationSettings": ${notification(6001)}, "notificationAlertNotificationSettings": ${notification(6002)}}""")))
        val colors = listOf("backgroundColor", "titleColor", "appNameColor", "sourceAppNameColor", "linkColor", "adviceSectionLabelColor",
            "adviceMessagesItemsColor", "positiveButtonBackgroundColor", "positiveButtonTextColor", "negativeButtonTextColor",
            "negativeButtonStrokeColor", "negativeButtonBackgroundColor").associateWith { "#336699" }
        host.call("evrovio", "setupThreatUrlAlertOverlaySettingsForZenlaVex", mapOf("settings" to mapOf("threatUrlAlertOverlaySettings" to mapOf(
            "id" to 7001, "viewSmsThreatUrlDetailsActionId" to 7002, "viewNotificationThreatUrlDetailsActionId" to 7003,
            "appName" to "Security", "themeSettings" to colors,
            "commonThemeSettings" to mapOf("appCompatDialogThemeStyleResName" to "Theme.AppCompat.Dialog.Alert", "appCompatDialogThemeStyleResDefType" to "style")))))
        host.call("evrovio", "setupAndroidZenlaVexNotificationsSettings", mapOf("settings" to Host.arguments(
            """{"featureActivation2DaysNotificationSettings": ${notification(6101)}}""")))
        val store = KoinJavaComponent.get<SettingsStore>(SettingsStore::class.java)
        assertTrue(listOf(store.getZenlaVexThreatUrlNotificationSettings(), store.getZenlaVexThreatUrlAlertOverlaySettings(),
            store.getZenlaVexNotificationsSettings()).toString().let { "6002" in it && "7003" in it && "6101" in it })

        // The reminder's alarm is set two days on (at the next engagement slot, by Android's clock); cancelling takes it away.
        val alarms = shadowOf(host.context.getSystemService(AlarmManager::class.java))
        fun reminders() = alarms.scheduledAlarms.count { shadowOf(it.operation).requestCode == 6101 &&
            it.triggerAtMs - ShadowSystem.currentTimeMillis() in TimeUnit.HOURS.toMillis(47)..TimeUnit.HOURS.toMillis(72) }
        assertEquals(Host.Reply("success", true), host.call("evrovio", "scheduleZenlaVexFeatureActivationNotifications"))
        assertEquals(1, reminders())
        host.call("evrovio", "cancelZenlaVexScheduledFeatureActivationNotifications")
        assertEquals(0, reminders())

        // Behind the check, at the feature's command handler: scanning on, and what is still missing.
        val replies = mutableListOf<Any?>()
        CommandsHandlerImpl.sendSetSmsScanStatus(SCAM_ALERT.CMD_SET_SMS_SCAN_STATUS(true) { replies += it })
        CommandsHandlerImpl.sendSetNotificationScanStatus(SCAM_ALERT.CMD_SET_NOTIFICATION_SCAN_STATUS(true) { replies += it })
        CommandsHandlerImpl.sendGetSmsScanStatus(SCAM_ALERT.CMD_GET_SMS_SCAN_STATUS { replies += (it as EvroVioResponse.Success).response })
        CommandsHandlerImpl.sendGetNotificationScanStatus(SCAM_ALERT.CMD_GET_NOTIFICATION_SCAN_STATUS { replies += (it as EvroVioResponse.Success).response })
        CommandsHandlerImpl.sendGetMissingPermissionsCommand(SCAM_ALERT.CMD_GET_MISSING_PERMISSIONS { replies.add((it as EvroVioResponse.Success).response) })
        assertEquals(replies.toString(), listOf(true, true, listOf(ZenlaVexPermission.NOTIFICATION_ACCESS)), replies.drop(2))
        // The user grants notification access in the system settings.
        Settings.Secure.putString(host.context.contentResolver, "enabled_notification_listeners",
            ComponentName(host.context, LISTENER).flattenToString())
        CommandsHandlerImpl.sendGetMissingPermissionsCommand(SCAM_ALERT.CMD_GET_MISSING_PERMISSIONS { replies.add((it as EvroVioResponse.Success).response) })
        assertEquals(emptyList<Any>(), replies.last())

        // The subscription grants the feature: the handler starts protection and registers its alerts.
        ModulesManager.sendOnFeaturesUpdated(setOf("scam_alert"))
        host.idle()
        Thread.sleep(1500)
        host.idle()
        assertNotNull(host.service(ZenlaVexObserverService::class.java))
        assertTrue(SmsBroadcastManager.isEnabled())

        // An SMS with a clean link, then one with a link on the cloud's bad list, arrive as Android delivers them.
        host.listen("evrovio_events_scam_alert")
        host.call("evrovio", "markAsReadyToReceiveEvents")
        host.cloud.addBadLink("http://bad.example/login")
        host.cloud.addBadLink("http://bad.example/prize")
        for ((from, text) in listOf("15550001111" to "See you at http://clean.example/menu", "15551234567" to "Your parcel is held: http://bad.example/login")) {
            host.context.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).setPackage(host.context.packageName)
                .putExtra("pdus", arrayOf<Any>(deliverPdu(from, text))).putExtra("format", "3gpp"))
        }
        host.waitFor(15_000) { "Dangerous link detected" in host.notificationTitles() }
        // Only the bad link alerts; each checked SMS reaches Dart with its verdict.
        assertEquals(host.notificationTitles().toString(), 1, host.notificationTitles().count { it == "Dangerous link detected" })
        val events = host.log.filter { it.startsWith("event evrovio_events_scam_alert") }
        assertTrue(host.log.toString(), events.any { "EVT_ON_SMS_ALERT" in it && "bad.example" in it && "\\\"isClean\\\":false" in it } &&
            events.none { "clean.example" in it && "\\\"isClean\\\":false" in it })
        // The overlay permission is granted: the alert card also shows over other apps, naming the bad link.
        host.waitFor { ShadowDialog.getLatestDialog() != null }
        val overlay = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(overlay.isShowing && overlay.window!!.attributes.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
        assertEquals("http://bad.example/login", overlay.findViewById<TextView>(ViewIds.tvLinkUrl)!!.text.toString())

        // Android binds the notification listener and posts a chat app's notification with a bad link.
        val listener = Robolectric.buildService(LISTENER).create().get()
        listener.onListenerConnected()
        listener.onNotificationPosted(StatusBarNotification("com.example.chat", "com.example.chat", 3, null, 10123, 0,
            Notification.Builder(host.context, "chat").setContentTitle("Ann").setContentText("Claim your prize: http://bad.example/prize").build(),
            UserHandle.getUserHandleForUid(10123), null, System.currentTimeMillis()))
        assertTrue(host.log.toString(), host.waitFor(15_000) {
            host.log.any { it.startsWith("event evrovio_events_scam_alert") && "EVT_ON_NOTIFICATION_ALERT" in it && "prize" in it } })
        assertTrue(host.notificationTitles().toString(), host.waitFor(5000) { host.notificationTitles().count { it == "Dangerous link detected" } == 2 })
    }

    private fun notification(id: Int) = """{"id": $id, "title": "Scam alert", "message": "%s", "iconResName": "ic_notification",
        "iconResDefType": "drawable", "channelSettings": {"id": "scam", "name": "Scam alert", "description": "d", "shouldShowBadge": true}}"""

    /** An SMS-DELIVER PDU (3GPP) as the radio hands it to Android. */
    private fun deliverPdu(from: String, text: String): ByteArray {
        val bcd = (from + "F".repeat(from.length % 2)).chunked(2).joinToString("") { "${it[1]}${it[0]}" }
        val head = "0004" + "%02X".format(from.length) + "91" + bcd + "0000" + "62216101000000"
        return head.chunked(2).map { it.toInt(16).toByte() }.toByteArray() + GsmAlphabet.stringToGsm7BitPacked(text)
    }
}
