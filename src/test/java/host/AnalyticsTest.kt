package host

import com.lantavia.karma.cache.Event
import com.lantavia.karma.cache.EventsDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import android.os.Looper
import cloud.CloudStandIn
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.concurrent.Executors

/**
 * Analytics events, kept in the app's Room store and sent to the cloud's karma service.
 * WorkManager is instrumented so that its clock follows the main looper's, which the test advances.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["androidx.work"])
class AnalyticsTest {
    /** What the store holds, read as the sync work reads it, off the main thread. */
    private fun stored(): List<Event> = Executors.newSingleThreadExecutor().submit<List<Event>> {
        EventsDB.getInstance().eventsDao().getEventsList(System.currentTimeMillis() + 60_000)
    }.get()

    private fun sent(host: Host) = host.cloud.requests().filter { it.rpcMethod == "addJsonEvent" }.map { it.body }

    @Test
    fun trackedEventsAreStoredThenSentByTheSyncWorkUntilCollectionIsTurnedOff() {
        // A device's package manager names the app's process after the package when the manifest
        // names none; Robolectric leaves it null, and WorkManager then takes this for a secondary
        // process and never runs work.
        RuntimeEnvironment.getApplication().applicationInfo.processName = RuntimeEnvironment.getApplication().packageName
        val host = Host()
        host.cloud
        host.startAndInitialize()
        assertEquals(Host.Reply("success", true), host.call("evrovio", "initKarmaAndroid", mapOf(
            "karmaConfig" to mapOf("sensorName" to "com.lantavia.security", "appDisplayName" to "Security"),
            "partnerId" to "com.lantavia", "appId" to "security")))
        assertEquals(Host.Reply("success", true), host.call("evrovio", "isKarmaReportsEnabled"))

        host.call("evrovio", "trackEvent", mapOf("eventName" to "m_feature_used", "extra" to mapOf("feature" to "scan")))
        host.call("evrovio", "trackEvent", mapOf("eventName" to "m_screen_open", "extra" to mapOf("screen" to "home")))
        host.waitFor { stored().size == 2 }
        assertEquals(listOf("m_feature_used", "m_screen_open"), stored().map { it.name }.sorted())
        assertEquals(listOf<String>(), sent(host))

        // The sync work runs once the configured interval (15 minutes by default) has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16))
        host.waitFor { stored().isEmpty() }
        assertEquals(listOf<Event>(), stored())
        val batch = sent(host).single()
        assertTrue(batch, batch.contains("\"event_name\":\"m_feature_used\"") && batch.contains("\"event_name\":\"m_screen_open\""))
        assertTrue(host.cloud.requestsTo("karma/input").toString(), host.cloud.requestsTo("karma/input").isNotEmpty())

        host.call("evrovio", "trackEventNow", mapOf("eventName" to "m_now"))
        host.waitFor { sent(host).size == 2 }
        assertTrue(sent(host).toString(), sent(host).last().contains("\"event_name\":\"m_now\""))
        assertEquals(Host.Reply("success", true), host.call("evrovio", "flushKarma"))
        val change = mapOf("feature" to "applock", "settingName" to "enabled", "settingNewValue" to "true")
        assertEquals(Host.Reply("success", true), host.call("evrovio", "trackSettingsChanged", change))
        host.waitFor { stored().isNotEmpty() }
        assertEquals(listOf("m_setting_changed"), stored().map { it.name })

        assertEquals(Host.Reply("success", true), host.call("evrovio", "setKarmaAnalyticsCollectionEnabled", mapOf("state" to false)))
        assertEquals(Host.Reply("success", false), host.call("evrovio", "isKarmaReportsEnabled"))
        host.call("evrovio", "trackEvent", mapOf("eventName" to "m_feature_used"))
        Thread.sleep(300)
        assertEquals(listOf("m_setting_changed"), stored().map { it.name })
        assertEquals(Host.Reply("success", true), host.call("evrovio", "disposeKarma"))
        assertEquals(listOf<Event>(), stored())
    }

    /** Events flushed while the karma server cannot be reached stay stored, and the next flush once it is back sends them. */
    @Test
    fun storedEventsStayUntilTheKarmaServerCanBeReached() {
        RuntimeEnvironment.getApplication().applicationInfo.processName = RuntimeEnvironment.getApplication().packageName
        val port = java.net.ServerSocket(0).use { it.localPort }
        val host = Host()
        host.startAndInitialize()
        assertEquals(Host.Reply("success", true), host.call("evrovio", "initKarmaAndroid", mapOf(
            "karmaConfig" to mapOf("sensorName" to "com.lantavia.security", "appDisplayName" to "Security",
                "kURL" to "http://127.0.0.1:$port/"),
            "partnerId" to "com.lantavia", "appId" to "security")))
        host.call("evrovio", "trackEvent", mapOf("eventName" to "m_feature_used", "extra" to mapOf("feature" to "scan")))
        host.waitFor { stored().size == 1 }

        // Nothing listens on the karma server's port yet.
        assertEquals(Host.Reply("success", true), host.call("evrovio", "flushKarma"))
        Thread.sleep(500)
        val karma = CloudStandIn.start(port)
        try {
            assertEquals(Host.Reply("success", true), host.call("evrovio", "flushKarma"))
            host.waitFor { stored().isEmpty() && karma.requests().any { it.rpcMethod == "addJsonEvent" } }
            val sent = karma.requests().filter { it.rpcMethod == "addJsonEvent" }.map { it.body }
            assertTrue(sent.toString(), sent.any { it.contains("\"event_name\":\"m_feature_used\"") })
            assertEquals(listOf<Event>(), stored())
        } finally {
            karma.stop()
            host.call("evrovio", "disposeKarma")
        }
    }
}
