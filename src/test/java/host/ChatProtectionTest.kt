package host

import app.events.EventDispatcher
import com.lantavia.belbedex.sdk.commands.AppCategory
import com.lantavia.belbedex.sdk.commands.CHAT_PROTECTION
import com.lantavia.belbedex.sdk.commands.ChatAlert
import com.lantavia.belbedex.sdk.commands.CommandsHandlerImpl
import com.lantavia.belbedex.sdk.commands.Source
import com.lantavia.belbedex.sdk.commands.URLAlert
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J17: chat protection, from the start and behind the subscription check at the feature's command handler. */
@RunWith(RobolectricTestRunner::class)
class ChatProtectionTest {
    @Test
    fun allowedLinksAreKeptAndAChatLinkAlertRaisesTheNotification() {
        val host = Host()
        host.cloud.setAccount("user@example.com", "account-token")
        host.startProtectionAndInitialize()
        host.call("evrovio", "login", mapOf("token" to "account-token"))
        host.call("evrovio", "setupThreatUrlAlertNotificationSettingsForBelbeDex", mapOf("settings" to Host.arguments(
            """{"chatAlertNotificationSettings": {"id": 5001, "title": "Chat alert", "message": "%s",
            "iconResName": "ic_notification", "iconResDefType": "drawable",
            "channelSettings": {"id": "chat", "name": "Chat protection", "description": "d", "shouldShowBadge": true}}}""")))

        // The subscription check stays in force: the stand-in's account has none.
        assertEquals("noSubscription", host.call("evrovio", "startBelbeDex").value)

        val replies = mutableListOf<Any?>()
        CommandsHandlerImpl.sendAddExceptionCommand(CHAT_PROTECTION.CMD_ADD_EXCEPTION("https://trusted.example/") { replies += it })
        CommandsHandlerImpl.sendGetExceptionsCommand(CHAT_PROTECTION.CMD_GET_EXCEPTIONS { replies.add((it as EvroVioResponse.Success).response) })
        assertEquals(replies.toString(), listOf("https://trusted.example/"), replies[1])

        EventDispatcher.dispatch(CHAT_PROTECTION.EVT_CHAT_ALERT(ChatAlert(false, AppCategory.MESSAGING,
            listOf(URLAlert("https://bad.example/", false, listOf("phishing"), false, null)),
            Source.SOCIAL_MEDIA_UI_RECEIVED, "com.example.chat", System.currentTimeMillis())))
        assertTrue(host.notificationTitles().toString(), host.waitFor(5000) { "Dangerous link detected" in host.notificationTitles() })
    }
}
