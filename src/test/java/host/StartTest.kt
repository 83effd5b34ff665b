package host

import com.lantavia.evrovio.background_service.EvrovioSdkBackgroundService
import com.lantavia.evrovio.framework.EvrovioConfigInitializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start, through the launcher activity and the background-service channel. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val channel = "evrovio_background_service"

    private fun startArguments() = Host.arguments(
        """{"permanentServiceNotificationSettings": {"id": 1001, "title": "Protection is on", "message": "On",
            "iconResName": "ic_notification", "iconResDefType": "drawable",
            "channelSettings": {"id": "foreground_services", "name": "Protection", "description": "d", "shouldShowBadge": false}},
            "pushReceiverConfig": {"intentFilterDataSchema": "evrovio", "intentFilterDataAuthorities": [{"host": "push", "port": null}]}}"""
    )

    @Test
    fun startAndroidServiceStartsTheServiceWhichAnswersReadyForEngineComm() {
        val host = Host()
        val reply = host.call(channel, "startAndroidService", startArguments())

        assertEquals(Host.Reply("success", true), reply)
        assertTrue(host.log.toString(), host.log.any { it.startsWith("service com.lantavia.evrovio.background_service.EvrovioSdkBackgroundService") })
        assertTrue(host.log.toString(), host.log.any { it.startsWith("dart evrovio_service_online_state_sync.serviceReadyForEngineComm") })
        val service = shadowOf(host.service(EvrovioSdkBackgroundService::class.java)!!)
        assertEquals("Protection is on", service.lastForegroundNotification?.extras?.getString("android.title"))
        // nothing cached before sign-in
        assertEquals(Host.Reply("success", null), host.call(channel, "getCachedUserTokenAndroid"))
        assertEquals(Host.Reply("success", null), host.call(channel, "getCachedDeviceIdAndroid"))
        // The keys the app that loads the plug-in hands in (here the test's own call)
        EvrovioConfigInitializer.setSensitiveConfig("fb", "client", "maps", "agent", "dev", "af", "clarity", null)
        val config = org.json.JSONObject(host.call(channel, "getSensitiveAppConfig").value as String)
        assertEquals(listOf("fb", "maps", "clarity"), listOf(config["firebaseId"], config["mapsApiKey"], config["microsoftClarityProjectId"]))

        assertEquals(Host.Reply("success", true), host.call(channel, "detachAndroidServiceFromForeground"))
        assertTrue(service.isForegroundStopped)
        assertEquals(Host.Reply("success", true), host.call(channel, "stopAndroidService"))
        assertEquals(null, host.service(EvrovioSdkBackgroundService::class.java))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", Host().call(channel, "noSuchMethod").kind)
    }
}
