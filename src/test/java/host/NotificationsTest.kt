package host

import android.app.AlarmManager
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A scheduled engagement notification fires through AlarmManagerGlobalReceiver (the alarm is
 * fired as Android would), and dismissNotificationAndMarkHandled takes it down.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @Test
    fun scheduledEngagementNotificationFiresAndIsDismissed() {
        val host = Host()
        assertEquals(Host.Reply("success", true), fireEngagementNotification(host, 77))
        val notifications = shadowOf(host.context.getSystemService(NotificationManager::class.java))
        assertTrue(host.notificationTitles().toString(), notifications.getNotification(77) != null)

        assertEquals(Host.Reply("success", true), host.call("evrovio", "dismissNotificationAndMarkHandled", mapOf("notificationId" to 77)))
        assertEquals(null, notifications.getNotification(77))

        // notifications turned off in the app's own settings are no longer posted
        assertEquals(Host.Reply("success", true), host.call("evrovio", "updateNotificationsPermissionByUser", mapOf("areNotificationsEnabled" to false)))
        host.call("evrovio", "scheduleAntiTheftFeatureActivationNotifications")
        shadowOf(host.context.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.operation!!.send()
        host.waitFor(1_000) { false }
        assertEquals(null, notifications.getNotification(77))
    }
}

/**
 * From the start, an anti-theft engagement notification with [id] is set up and scheduled, and its alarm fires as
 * Android would; answers the schedule call's reply.
 */
fun fireEngagementNotification(host: Host, id: Int): Host.Reply {
    host.startAndInitialize()
    host.call("evrovio", "setupAntiTheftFeatureSettings", Host.arguments("""{"settings": {"featureActivation5DaysNotificationSettings":
        {"id": $id, "title": "t", "message": "m", "iconResName": "ic_notification", "iconResDefType": "drawable",
        "channelSettings": {"id": "engagement", "name": "Tips", "description": "d", "shouldShowBadge": false}}}}"""))
    val scheduled = host.call("evrovio", "scheduleAntiTheftFeatureActivationNotifications")
    shadowOf(host.context.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.operation!!.send()
    host.idle()
    Thread.sleep(500); host.idle()
    return scheduled
}
