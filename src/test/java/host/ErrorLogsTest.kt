package host

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/**
 * Error logs, turned on per module by the cloud's defaults, written and uploaded.
 * The app's Clock (package time) runs on Robolectric's clock here, which advanceClock moves on; a
 * class of its own, since that sandbox differs from DiagnosticLogsTest's.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["time"])
class ErrorLogsTest {
    /**
     * The cloud's defaults turn error logging on for a module; its errors go to the error log, which
     * is uploaded by the next error once the 60-minute window has passed, on an unmetered network.
     */
    @Test
    fun moduleErrorsGoToTheErrorLogWhichIsUploadedAfterItsWindow() {
        val host = Host()
        host.cloud.setAccount("user@example.com", "account-token")
        host.cloud.setDefaultLogs("{\"AccountPrivacy\":true}")
        val connectivity = host.context.getSystemService(android.net.ConnectivityManager::class.java)!!
        val wifi = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        listOf(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET, android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED).forEach { shadowOf(wifi).addCapability(it) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        host.startAndInitialize()
        host.call("evrovio", "login", mapOf("token" to "account-token"))
        val settings = host.context.getSharedPreferences("module_settings_preferences", 0)
        waitForApp(host) { settings.getBoolean("AccountPrivacy", false) }

        // No subscription: the module answers with an error, which its error log records.
        assertEquals("noSubscription", host.call("evrovio", "addAccountPrivacyAccount", mapOf("email" to "me@example.com")).value)
        val folder = File(host.context.filesDir, "ErrorLogsFolder")
        val written = folder.listFiles()!!.joinToString { it.readText() }
        assertTrue(written, written.contains("[AccountPrivacy]") && written.contains("No subscription"))
        assertTrue(host.cloud.requests().none { it.path.startsWith("upload/") })

        advanceClock(host, Duration.ofMinutes(61))
        host.call("evrovio", "addAccountPrivacyAccount", mapOf("email" to "me@example.com"))
        waitForApp(host) { host.cloud.requests().any { it.path.startsWith("upload/") && it.body.contains("[AccountPrivacy]") } }
        val add = host.cloud.requestsTo("katastif/manager").map { it.body }
        assertTrue(add.toString(), add.any { it.contains("\"service\":\"evrovio-mobile-logs\"") && it.contains("\"anon_id\"") })
    }
}
