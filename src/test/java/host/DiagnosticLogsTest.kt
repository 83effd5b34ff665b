package host

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Diagnostic logs, started and stopped from Dart, written to files and uploaded to the cloud. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticLogsTest {
    @Test
    fun loggingSessionWritesFilesWhichStopUploadsAndClears() {
        val host = Host()
        host.cloud.setAccount("user@example.com", "account-token")
        host.startAndInitialize()
        val login = host.call("evrovio", "login", mapOf("token" to "account-token"))
        assertEquals(host.cloud.requests().toString(), Host.Reply("success", true), login)
        val folder = File(host.context.filesDir, "EvroVioLogsFolder")

        assertEquals(Host.Reply("success", true), host.call("evrovio", "startLogging", mapOf("durationMinutes" to 5)))
        assertEquals(Host.Reply("success", true), host.call("evrovio", "isLoggingEnabled"))
        host.call("evrovio", "getPluginInfo")
        val written = folder.listFiles()!!.joinToString { it.readText() }
        assertTrue(written, written.contains("getPluginInfo"))

        assertEquals(Host.Reply("success", true), host.call("evrovio", "stopLogging"))
        val deadline = System.currentTimeMillis() + 10_000
        while (folder.listFiles()!!.any { it.length() > 0 } && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val add = host.cloud.requestsTo("katastif/manager").map { it.body }
        assertTrue(add.toString(), add.any { it.contains("\"service\":\"evrovio-logs\"") && it.contains("\"connectdeviceid\"") })
        assertTrue(host.cloud.requests().toString(), host.cloud.requests().any { it.path.startsWith("upload/") && it.body.contains("getPluginInfo") })
        assertEquals(listOf<String>(), folder.listFiles()!!.filter { it.length() > 0 }.map { it.name })
        assertEquals(Host.Reply("success", false), host.call("evrovio", "isLoggingEnabled"))
    }
}
