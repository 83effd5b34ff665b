package host

import android.app.AlarmManager
import com.lantavia.zenlavex.service.ZenlaVexObserverService
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J8: an event sent while Dart is not listening is kept and replayed after markAsReadyToReceiveEvents. */
@RunWith(RobolectricTestRunner::class)
class DartEventsTest {
    @Test
    fun eventSentWhileTheAppIsAwayIsReplayedWhenItIsReady() {
        val host = Host()
        host.bindable(ZenlaVexObserverService::class.java)
        host.startAndInitialize()
        // an in-app notification event: an engagement notification whose alarm fires
        host.call("evrovio", "setupAntiTheftFeatureSettings", Host.arguments("""{"settings": {"featureActivation5DaysNotificationSettings":
            {"id": 78, "title": "t", "message": "m", "iconResName": "ic_notification", "iconResDefType": "drawable",
            "channelSettings": {"id": "engagement", "name": "Tips", "description": "d", "shouldShowBadge": false}}}}"""))
        host.call("evrovio", "scheduleAntiTheftFeatureActivationNotifications")
        shadowOf(host.context.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.operation!!.send()
        host.idle()
        Thread.sleep(500); host.idle()
        assertTrue(host.log.toString(), host.log.none { it.startsWith("event evrovio_events") })

        host.listen("evrovio_events")
        host.call("evrovio", "markAsReadyToReceiveEvents")
        Thread.sleep(500); host.idle()
        assertTrue(host.log.toString(), host.log.any { it.startsWith("event evrovio_events") && it.contains("\\\"notificationId\\\":78") })
    }
}
