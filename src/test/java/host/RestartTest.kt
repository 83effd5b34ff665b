package host

import android.content.Intent
import com.lantavia.evrovio.background_service.EvrovioSdkBackgroundService
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** After a reboot, the background service starts offline from the settings the last app start saved. */
@RunWith(RobolectricTestRunner::class)
class RestartTest {
    @Test
    fun bootRestartsTheServiceWithTheSavedSettingsAndReplaysInitializeAndroid() {
        val host = Host()
        host.call("evrovio_background_service", "startAndroidService", Host.arguments(
            """{"permanentServiceNotificationSettings": {"id": 1001, "title": "Protection is on", "message": "On",
            "iconResName": "ic_notification", "iconResDefType": "drawable",
            "channelSettings": {"id": "foreground_services", "name": "Protection", "description": "d", "shouldShowBadge": false}},
            "pushReceiverConfig": null}"""))
        host.call("evrovio", "initializeAndroid", mapOf("partnerId" to "com.lantavia", "appId" to "security",
            "firebaseId" to "sender", "clientId" to "client"))
        // the device restarts: the service and the app's engine are gone
        host.call("evrovio_background_service", "stopAndroidService")
        assertNull(host.service(EvrovioSdkBackgroundService::class.java))
        FlutterEngineCache.getInstance().clear()
        val requestsBefore = host.cloud.requests().size

        host.broadcast(Intent.ACTION_BOOT_COMPLETED)
        // the replayed initializeAndroid (partnerId.appId) reaches the cloud again
        fun replayed() = host.cloud.requests().drop(requestsBefore).any { it.path == "connect/default_app_settings" && it.body.contains("com.lantavia.security") }
        host.waitFor { replayed() }

        assertTrue(host.log.toString(), host.log.any { it.startsWith("service ${EvrovioSdkBackgroundService::class.java.name} ACTION_START_EVROVIO_SERVICE_ON_BOOT_COMPLETED") })
        assertTrue(host.cloud.requests().toString(), replayed())
        // the saved permanent-notification settings are restored: the service is in the foreground with them
        val notification = shadowOf(host.service(EvrovioSdkBackgroundService::class.java)!!).lastForegroundNotification!!
        assertEquals("Protection is on", notification.extras.getString(android.app.Notification.EXTRA_TITLE))
    }

    @Test
    fun anAppUpdateRestartsTheServiceAndPostsTheNewWebProtectionNotificationOnce() {
        val host = Host()
        host.startAndInitialize()
        host.call("evrovio_background_service", "stopAndroidService")
        val manager = host.context.getSystemService(android.app.NotificationManager::class.java)!!
        val notifications = shadowOf(manager)

        host.broadcast(Intent.ACTION_MY_PACKAGE_REPLACED)
        host.waitFor { notifications.getNotification(39) != null }
        assertTrue(host.notificationTitles().toString(), notifications.getNotification(39) != null)
        // posted once: a later update does not post it again
        manager.cancel(39)
        host.broadcast(Intent.ACTION_MY_PACKAGE_REPLACED)
        host.waitFor(1_000) { false }
        assertNull(notifications.getNotification(39))
    }
}
