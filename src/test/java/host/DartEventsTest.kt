package host

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An event sent while Dart is not listening is kept and replayed after markAsReadyToReceiveEvents. */
@RunWith(RobolectricTestRunner::class)
class DartEventsTest {
    @Test
    fun eventSentWhileTheAppIsAwayIsReplayedWhenItIsReady() {
        val host = Host()
        // an in-app notification event: an engagement notification whose alarm fires
        fireEngagementNotification(host, 78)
        assertTrue(host.log.toString(), host.log.none { it.startsWith("event evrovio_events") })

        host.listen("evrovio_events")
        host.call("evrovio", "markAsReadyToReceiveEvents")
        Thread.sleep(500); host.idle()
        assertTrue(host.log.toString(), host.log.any { it.startsWith("event evrovio_events") && it.contains("\\\"notificationId\\\":78") })
    }
}
