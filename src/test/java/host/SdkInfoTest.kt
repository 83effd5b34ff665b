package host

import android.app.ActivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** SDK info on the "evrovio" channel, which the started service attaches. */
@RunWith(RobolectricTestRunner::class)
class SdkInfoTest {
    @Test
    fun pluginInfoAndProcessStateAnswerOnTheEvrovioChannel() {
        val host = Host()
        // Android runs this code in the app's ":service" process
        val activityManager = host.context.getSystemService(ActivityManager::class.java)
        val process = ActivityManager.RunningAppProcessInfo("${host.context.packageName}:service", android.os.Process.myPid(), arrayOf())
        shadowOf(activityManager).setProcesses(listOf(process))
        host.call("evrovio_background_service", "startAndroidService", mapOf("permanentServiceNotificationSettings" to null))

        val info = host.call("evrovio", "getPluginInfo")
        assertEquals("success", info.kind)
        assertTrue(info.value.toString(), (info.value as String).startsWith("SDK Ver:"))
        assertEquals(Host.Reply("success", true), host.call("evrovio", "isAndroidProcessRunning", mapOf("processName" to "service")))
        assertEquals(Host.Reply("success", false), host.call("evrovio", "isAndroidProcessRunning", mapOf("processName" to "scanner")))
    }
}
