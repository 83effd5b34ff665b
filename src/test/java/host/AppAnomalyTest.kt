package host

import app.events.EventDispatcher
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.pelridor.sdk.commands.APP_ANOMALY
import com.lantavia.pelridor.sdk.commands.AlertStatusCode
import com.lantavia.pelridor.sdk.commands.AlertType
import com.lantavia.pelridor.sdk.commands.CommandsHandlerImpl
import com.lantavia.pelridor.sdk.commands.PelriDorAlert
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J18: app anomaly, from the start and behind the subscription check at the feature's command handler. */
@RunWith(RobolectricTestRunner::class)
class AppAnomalyTest {
    @Test
    fun exceptionsAreKeptAndAnAlertRaisesTheNotification() {
        val host = Host()
        host.cloud.setAccount("user@example.com", "account-token")
        host.startProtectionAndInitialize()
        host.call("evrovio", "login", mapOf("token" to "account-token"))
        host.call("evrovio", "setupPelriDorThreatsDetectedNotificationsSettings", mapOf("settings" to Host.arguments(
            """{"appUsageAnomalyDetectedNotificationSettings": {"id": 4001, "title": "Suspicious app", "message": "%s behaves suspiciously",
            "iconResName": "ic_notification", "iconResDefType": "drawable",
            "channelSettings": {"id": "anomaly", "name": "App anomaly", "description": "d", "shouldShowBadge": true}}}""")))

        // The subscription check stays in force: the stand-in's account has none.
        assertEquals("noSubscription", host.call("evrovio", "enablePelriDor").value)

        val replies = mutableListOf<Any?>()
        CommandsHandlerImpl.addException(APP_ANOMALY.CMD_ADD_EXCEPTION("com.example.game") { replies += it })
        CommandsHandlerImpl.getExceptions(APP_ANOMALY.CMD_GET_EXCEPTIONS { replies.add((it as EvroVioResponse.Success).response) })
        CommandsHandlerImpl.addException(APP_ANOMALY.CMD_ADD_EXCEPTION("") { replies += it })
        assertEquals(listOf("com.example.game"), replies[1])
        assertTrue(replies[2].toString(), replies[2] is EvroVioResponse.Error<*>)

        EventDispatcher.dispatch(APP_ANOMALY.EVT_ALERT(PelriDorAlert("com.example.bad", AlertStatusCode.MALWARE, AlertType.TYPE_GENERIC)))
        assertTrue(host.notificationTitles().toString(), host.waitFor(5000) { "Suspicious app" in host.notificationTitles() })
    }
}
