package host

import android.app.AlarmManager
import android.view.accessibility.AccessibilityEvent
import com.bd.android.shared.accessibility.BdAccessibilityService
import com.lantavia.belbedex.sdk.commands.BelbeDexError
import com.lantavia.belbedex.sdk.commands.BelbeDexPermission
import com.lantavia.belbedex.sdk.commands.CHAT_PROTECTION
import com.lantavia.belbedex.sdk.commands.CommandsHandlerImpl
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

/** Chat protection, from the start and behind the subscription check at the feature's command handler. */
@RunWith(RobolectricTestRunner::class)
class ChatProtectionTest {
    @Test
    fun commandsStartStopAndKeepAllowedLinks() {
        val host = Host()
        host.cloud.setAccount("user@example.com", "account-token")
        host.startProtectionAndInitialize()
        host.call("evrovio", "login", mapOf("token" to "account-token"))

        // The subscription check stays in force: the stand-in's account has none.
        assertEquals("noSubscription", host.call("evrovio", "startBelbeDex").value)

        val replies = mutableListOf<Any?>()
        val answer: (EvroVioResponse<*, *>) -> Unit = { replies.add(if (it is EvroVioResponse.Success) it.response else it) }
        CommandsHandlerImpl.sendIsAvailableCommand(CHAT_PROTECTION.CMD_IS_AVAILABLE(answer))
        CommandsHandlerImpl.sendGetMissingPermissionsCommand(CHAT_PROTECTION.CMD_GET_MISSING_PERMISSIONS(answer))
        CommandsHandlerImpl.sendStartCommand(CHAT_PROTECTION.CMD_START(answer))
        CommandsHandlerImpl.sendIsFeatureOnCommand(CHAT_PROTECTION.CMD_IS_FEATURE_ON(answer))
        CommandsHandlerImpl.sendStopCommand(CHAT_PROTECTION.CMD_STOP(answer))
        CommandsHandlerImpl.sendIsFeatureOnCommand(CHAT_PROTECTION.CMD_IS_FEATURE_ON(answer))
        assertEquals(listOf(true, listOf(BelbeDexPermission.ACCESSIBILITY), Unit, true, Unit, false), replies)

        replies.clear()
        for (link in listOf("https://trusted.example/", "https://shop.example/", "")) {
            CommandsHandlerImpl.sendAddExceptionCommand(CHAT_PROTECTION.CMD_ADD_EXCEPTION(link, answer))
        }
        CommandsHandlerImpl.sendGetExceptionsCommand(CHAT_PROTECTION.CMD_GET_EXCEPTIONS(answer))
        CommandsHandlerImpl.sendRemoveExceptionCommand(CHAT_PROTECTION.CMD_REMOVE_EXCEPTION("https://shop.example/", answer))
        CommandsHandlerImpl.sendGetExceptionsCommand(CHAT_PROTECTION.CMD_GET_EXCEPTIONS(answer))
        assertEquals(BelbeDexError.EmptyUrl, ((replies[2] as EvroVioResponse.Error<*>).error as EvroVioResponseError.Feature<*>).error)
        assertEquals(setOf("https://trusted.example/", "https://shop.example/"), (replies[3] as List<*>).toSet())
        assertEquals(listOf("https://trusted.example/"), replies[5])
    }

    @Test
    fun featureActivationReminderIsScheduledAndCancelled() {
        val host = Host()
        host.startProtectionAndInitialize()
        host.call("evrovio", "setupAndroidBelbeDexNotificationsSettings", mapOf("settings" to Host.arguments(
            """{"featureActivationNotificationSettings": {"id": 5101, "title": "Turn on chat protection", "message": "m",
            "iconResName": "ic_notification", "iconResDefType": "drawable",
            "channelSettings": {"id": "engagement", "name": "Tips", "description": "d", "shouldShowBadge": false}}}""")))
        val alarms = shadowOf(host.context.getSystemService(AlarmManager::class.java))
        val before = alarms.scheduledAlarms.size
        assertEquals(Host.Reply("success", true), host.call("evrovio", "scheduleBelbeDexFeatureActivationNotifications",
            mapOf("daysUntilTrigger" to 3, "forceRescheduling" to false)))
        assertEquals(before + 1, alarms.scheduledAlarms.size)
        assertEquals(Host.Reply("success", true), host.call("evrovio", "cancelBelbeDexScheduledFeatureActivationNotifications"))
        assertEquals(before, alarms.scheduledAlarms.size)
    }
}

/** A chat message the accessibility service reads, its link checked by the cloud (a class of its own: a fresh process). */
@RunWith(RobolectricTestRunner::class)
class ChatLinkAlertTest {
    @Test
    fun aChatLinkOnTheBadListRaisesTheAlertUnlessExcepted() {
        val host = Host()
        enableAccessibilityService(host)
        host.startProtectionAndInitialize()
        host.call("evrovio", "setupThreatUrlAlertNotificationSettingsForBelbeDex", mapOf("settings" to Host.arguments(
            """{"chatAlertNotificationSettings": {"id": 5001, "title": "Chat alert", "message": "%s",
            "iconResName": "ic_notification", "iconResDefType": "drawable",
            "channelSettings": {"id": "chat", "name": "Chat protection", "description": "d", "shouldShowBadge": true}}}""")))
        // The alert overlay too: Dart's settings, the overlay permission granted.
        ShadowSettings.setCanDrawOverlays(true)
        val colors = listOf("backgroundColor", "titleColor", "appNameColor", "sourceAppNameColor", "linkColor", "adviceSectionLabelColor",
            "adviceMessagesItemsColor", "positiveButtonBackgroundColor", "positiveButtonTextColor", "negativeButtonTextColor",
            "negativeButtonStrokeColor", "negativeButtonBackgroundColor").associateWith { "#336699" }
        host.call("evrovio", "setupThreatUrlAlertOverlaySettingsForBelbeDex", mapOf("settings" to mapOf("threatUrlAlertOverlaySettings" to mapOf(
            "id" to 5201, "viewChatAlertThreatUrlDetailsActionId" to 5202, "appName" to "Security", "themeSettings" to colors,
            "commonThemeSettings" to mapOf("appCompatDialogThemeStyleResName" to "Theme.AppCompat.Dialog.Alert", "appCompatDialogThemeStyleResDefType" to "style")))))
        host.listen("evrovio_events_scam_alert")
        host.call("evrovio", "markAsReadyToReceiveEvents")
        for (link in listOf("http://bad.example/login", "http://trusted.example/page")) host.cloud.addBadLink(link)
        CommandsHandlerImpl.sendAddExceptionCommand(CHAT_PROTECTION.CMD_ADD_EXCEPTION("http://trusted.example/page") {})
        CommandsHandlerImpl.sendStartCommand(CHAT_PROTECTION.CMD_START {})
        host.waitFor(1000) { false }

        // Android binds the accessibility service, which reads the chat app's messages.
        val service = Robolectric.setupService(BdAccessibilityService::class.java).apply { onServiceConnected() }
        for (message in listOf("Look at http://trusted.example/page", "Your parcel is held: http://bad.example/login")) {
            service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply {
                packageName = "com.whatsapp"
                className = "android.widget.TextView"
                text.add(message)
            })
            advanceClock(host, java.time.Duration.ofSeconds(1))
        }
        val events = { host.log.filter { it.startsWith("event evrovio_events_scam_alert") && "CHAT_ALERT" in it } }
        host.waitFor(10_000) { "Dangerous link detected" in host.notificationTitles() && events().any { "bad.example" in it } }
        host.waitFor(1000) { false }
        assertEquals(host.log.toString(), 1, host.notificationTitles().count { it == "Dangerous link detected" })
        // Each checked message reaches Dart with its verdict; only the bad link is flagged.
        assertTrue(host.log.toString(), events().any { "bad.example" in it && "\\\"isClean\\\":false" in it } &&
            events().none { "trusted.example" in it && "\\\"isClean\\\":false" in it })
        assertEquals("http://bad.example/login", ShadowDialog.getLatestDialog()?.findViewById<android.widget.TextView>(app.resids.ViewIds.tvLinkUrl)?.text.toString())
    }
}
