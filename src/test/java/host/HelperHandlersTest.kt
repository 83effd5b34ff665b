package host

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import com.lantavia.security.MainActivity
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

/** The Flutter helper handlers on the "evrovio" channel, with the activity the plug-in holds. */
@RunWith(RobolectricTestRunner::class)
class HelperHandlersTest {
    private fun start(host: Host) =
        host.call("evrovio_background_service", "startAndroidService", mapOf("permanentServiceNotificationSettings" to null))

    /** A call whose answer may come later (from an activity result): the reply so far, read when asked. */
    private fun Host.callPending(method: String, arguments: Any? = null): () -> Host.Reply {
        var reply = Host.Reply("none", null)
        dart.invokeFromDart("evrovio", method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Host.Reply("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Host.Reply("error", errorCode, errorMessage) }
            override fun notImplemented() { reply = Host.Reply("notImplemented", null) }
        })
        idle()
        return { reply }
    }

    @Test
    fun permissionRequestsOpenTheirScreensAndAnswerFromTheResults() {
        val host = Host()
        start(host)
        val activity = shadowOf(host.activity)

        // overlay: the settings screen opens; the answer is the state when the user comes back
        val overlay = host.callPending("requestManageOverlayPermission")
        val screen = activity.nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, screen.intent.action)
        assertEquals("none", overlay().kind)
        ShadowSettings.setCanDrawOverlays(true)
        activity.receiveResult(screen.intent, Activity.RESULT_CANCELED, null)
        assertEquals(Host.Reply("success", true), overlay())
        assertEquals(Host.Reply("success", true), host.call("evrovio", "isManageOverlayPermissionGranted"))

        // background location: the system's permission dialog answers through the permission result
        val location = host.callPending("requestBackgroundLocationPermission")
        val asked = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        assertEquals(asked.toList(), activity.lastRequestedPermission.requestedPermissions.toList())
        host.activity.onRequestPermissionsResult(600, asked, intArrayOf(0, 0, PackageManager.PERMISSION_DENIED))
        assertEquals(Host.Reply("success", false), location())
    }

    @Test
    fun usageStatsLockScreenNotificationPayloadsAndToastAnswer() {
        val payload = """{"type":"scan_done"}"""
        // the app opened from a notification's tap, whose intent carries its payload
        val host = Host(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("payload", payload))
        start(host)

        val range = mapOf("startMillis" to 1_700_000_000_000L, "endMillis" to 1_700_000_600_000L)
        val appOps = shadowOf(host.context.getSystemService(AppOpsManager::class.java))
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), host.context.packageName, AppOpsManager.MODE_IGNORED)
        assertEquals("usageAccessPermissionNotGranted", host.call("evrovio", "getUsageStats", range).value)
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), host.context.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(host.context.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
            UsageStatsBuilder.newBuilder().setPackageName("com.example.game").setFirstTimeStamp(1_700_000_000_000L)
                .setLastTimeStamp(1_700_000_500_000L).setTotalTimeInForeground(60_000L).build())
        assertEquals(Host.Reply("error", "missingRequiredParams"), host.call("evrovio", "getUsageStats").let { Host.Reply(it.kind, it.value) })
        val stats = host.call("evrovio", "getUsageStats", range)
        assertTrue(stats.toString(), (stats.value as String).contains("\"packageName\":\"com.example.game\",\"totalTimeInForeground\":60000"))

        assertEquals(Host.Reply("success", true), host.call("evrovio", "openLockScreenSettings"))
        assertEquals("android.app.action.SET_NEW_PASSWORD", shadowOf(host.activity).nextStartedActivity.action)

        assertEquals(Host.Reply("success", true), host.call("evrovio", "readyToHandleNotificationsPayloads"))
        val sent = "dart evrovio.notificationsPayloads {\"payloads\":[${org.json.JSONObject.quote(payload)}]}"
        host.waitFor(5_000) { sent in host.log }
        assertTrue(host.log.toString(), sent in host.log)

        assertEquals(Host.Reply("success", null), host.call("evrovio", "showToast", mapOf("message" to "Copied")))
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())
        assertEquals(Host.Reply("success", android.os.Environment.getExternalStoragePublicDirectory("Download").toString()),
            host.call("evrovio", "getExternalStoragePublicDirectory", mapOf("type" to "Download")))
    }

    @Test
    fun aFileIsCopiedIntoDownloadsAndAMissingOneIsRefused() {
        val host = Host()
        start(host)
        val file = java.io.File(host.context.cacheDir, "report.pdf").apply { writeText("report") }
        val saved = java.io.ByteArrayOutputStream()
        val resolver = shadowOf(host.context.contentResolver)
        resolver.registerOutputStreamSupplier(android.net.Uri.parse("${android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1")) { saved }
        assertEquals(Host.Reply("success", true), host.call("evrovio", "saveFileToDownloadsWithMediaStore",
            mapOf("fileName" to "report.pdf", "filePath" to file.path)))
        assertEquals("report", saved.toString())
        assertEquals("genericError", host.call("evrovio", "saveFileToDownloadsWithMediaStore",
            mapOf("fileName" to "gone.pdf", "filePath" to "${host.context.cacheDir}/gone.pdf")).value)
    }
}
