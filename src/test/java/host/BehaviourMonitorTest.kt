package host

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import app.events2.EventType
import app.monitor.SettingsMonitor
import org.junit.Assert.assertFalse
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import com.lantavia.lambada.cs.CleanState
import com.lantavia.lambada.service.LambadaObserverService
import com.lantavia.pelridor.sdk.commands.APP_ANOMALY
import com.lantavia.pelridor.sdk.commands.CommandsHandlerImpl
import com.lantavia.pelridor.sdk.commands.PelriDorModule
import android.app.Notification
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import app.cyvaro.CyvaRoConfig
import app.context.AppContext
import storage.EventDatabase
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.work.Configuration
import androidx.work.WorkManager
import org.robolectric.shadows.ShadowSystem
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The app-anomaly command handler (behind the subscription check) starts the behaviour observer;
 * its control stage from the cloud switches the install monitor on, an installed app is kept in the
 * event store and the periodic upload hands it to the cloud.
 */
@RunWith(RobolectricTestRunner::class)
class BehaviourMonitorTest {
    @Test
    fun observerKeepsAnInstalledAppAndUploadsIt() {
        val host = Host()
        startObserver(host, """{"min":["LMB_GLOBAL_APP_INSTALL"],"max":["LMB_GLOBAL_APP_INSTALL"]}""")

        val pkg = "com.example.installed"
        shadowOf(host.context.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
        host.context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg")))
        host.idle()
        val store = EventDatabase.getInstance(AppContext.requireInstance())
        waitForApp(host) { store.getEntries(100)?.any { it.json.toString().contains(pkg) } == true }

        // The events are sent once per event period (15 minutes)
        advanceClock(host, Duration.ofMinutes(16))
        waitForApp(host) { host.cloud.requestsTo("lambada").any { it.body.contains(pkg) } }
    }
}

/** The other monitors, kept as the control stage says (a class of its own: a fresh process). */
@RunWith(RobolectricTestRunner::class)
class BehaviourMonitorEventsTest {
    @Test
    fun monitorsRecordAdminSettingAndScreenChangesThatTheControlStageKeeps() {
        val host = Host()
        val settings = host.context.contentResolver
        for (name in SettingsMonitor.settingNames) Settings.Global.putInt(settings, name, 0)
        // The control stage turns these monitors on and leaves bluetooth events out.
        val types = listOf(EventType.LMB_PERM_DEV_ADMIN, EventType.LMB_DSTATE_AIRPLANE_MODE, EventType.LMB_DSTATE_BLUETOOTH,
            EventType.LMB_GLOBAL_SCREEN_TOGGLE).joinToString(",") { "\"$it\"" }
        startObserver(host, """{"min":[$types],"max":[$types],"blEvents":["LMB_DSTATE_BLUETOOTH"]}""")

        shadowOf(host.context.getSystemService(DevicePolicyManager::class.java))
            .setActiveAdmin(ComponentName("com.example.admin", "com.example.admin.Admin"))
        Settings.Global.putInt(settings, "airplane_mode_on", 1)
        Settings.Global.putInt(settings, "bluetooth_on", 1)
        host.context.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        val store = EventDatabase.getInstance(AppContext.requireInstance())
        fun kept(type: EventType, state: Int? = null) = store.getEntries(500).any {
            it.json.optInt("id") == type.intId && (state == null || it.json.optJSONObject("extras")?.optInt("state", -1) == state ||
                it.json.optInt("state", -1) == state)
        }
        waitForApp(host) { kept(EventType.LMB_PERM_DEV_ADMIN, 1) && kept(EventType.LMB_DSTATE_AIRPLANE_MODE, 1) &&
            kept(EventType.LMB_GLOBAL_SCREEN_TOGGLE, 0) }
        assertFalse(kept(EventType.LMB_DSTATE_BLUETOOTH))
    }
}

/**
 * Clean state (a class of its own: a fresh process). The device is clean once every active app has
 * the cloud's final verdict (here only system apps: Robolectric's apps live outside /data, and the rule
 * leaves system apps out); an app installed then is reported with the time spent in clean state and
 * pauses it until its rescan, due after the control stage's forcedCleanStateTime, brings it back.
 */
@RunWith(RobolectricTestRunner::class)
class CleanStateTest {
    @Test
    fun anAppInstalledInCleanStateIsReportedAndPausesItUntilItsRescan() {
        val host = Host()
        fun install(pkg: String) {
            host.cloud.setVerdict(pkg, 0)
            val apk = java.io.File(host.context.filesDir, "$pkg.apk").apply { writeText(pkg) }
            shadowOf(host.context.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; sourceDir = apk.path }
            })
        }
        // the verdict on an app already there (scanned as the install monitor starts) settles the state
        install("com.example.present")
        startObserver(host, """{"min":["LMB_GLOBAL_APP_INSTALL"],"max":["LMB_GLOBAL_APP_INSTALL"],
            "cleanStateTriggers":["LMB_GLOBAL_APP_INSTALL"],"forcedCleanStateTime":600000}""")
        val cleanState = CleanState.getInstance(AppContext.requireInstance())
        waitForApp(host) { cleanState.isInCleanState() }

        val pkg = "com.example.installed"
        install(pkg)
        host.context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg")))
        val store = EventDatabase.getInstance(AppContext.requireInstance())
        waitForApp(host) { store.getEntries(100)?.any { pkg in it.json.toString() && "time_in_clean_state" in it.json.toString() } == true }
        advanceClock(host, Duration.ofMinutes(5))
        assertFalse(cleanState.isInCleanState())
        // the rescan falls due after forcedCleanStateTime (10 minutes)
        advanceClock(host, Duration.ofMinutes(5))
        waitForApp(host) { cleanState.isInCleanState() && host.cloud.requestsTo("lambada").count { "\"p\":\"$pkg\"" in it.body } == 2 }
    }
}

/**
 * Starts the background service and the SDK, then the behaviour observer through the app-anomaly
 * command handler (behind the subscription check); waits for the control stage the cloud answers with
 * [controlStage], which the observer asks for 10 s after its start.
 */
fun startObserver(host: Host, controlStage: String) {
    deviceWorkManager(host)
    host.cloud.setControlStage(controlStage)
    host.call("evrovio_background_service", "startAndroidService", mapOf("permanentServiceNotificationSettings" to null))
    host.call("evrovio", "initializeAndroid", mapOf("partnerId" to "com.lantavia", "appId" to "security",
        "firebaseId" to "sender", "clientId" to "client"))
    // The SDK sets the feature's module up with its foreground notification
    PelriDorModule(Notification.Builder(host.context, "foreground_services")
        .setSmallIcon(android.R.drawable.ic_dialog_info).build(), 77).init()
    var reply: Any? = null
    CommandsHandlerImpl.sendPelriDorCommand(APP_ANOMALY.CMD_ENABLE { reply = it })
    host.idle()
    assertTrue("$reply", reply is EvroVioResponse.Success<*>)
    assertNotNull(host.service(LambadaObserverService::class.java))
    advanceClock(host, Duration.ofSeconds(11))
    waitForApp(host) { host.cloud.requestsTo("lambada").isNotEmpty() }
    // the monitors are brought in line with the control stage after it is applied
    waitForApp(host) { CyvaRoConfig.instance?.hasValidActivationState() == false }
    advanceClock(host, Duration.ofSeconds(10))
}

/**
 * The app's WorkManager as its start-up initializer (CustomWorkManagerInitializer, run by androidx.startup
 * at process start) sets it up, the app's own process the default one; its clock is the device's
 * (Robolectric's), so that periodic work falls due as the test lets time pass.
 */
fun deviceWorkManager(host: Host) {
    WorkManager.initialize(host.context, Configuration.Builder().setDefaultProcessName(host.context.packageName)
        .setClock { ShadowSystem.currentTimeMillis() }.build())
}

fun advanceClock(host: Host, time: Duration) {
    shadowOf(Looper.getMainLooper()).idleFor(time)
    host.idle()
}

/**
 * Waits up to 20 s for [condition] (what the app's worker threads do), letting the app's clock run
 * on by a second each step (it is Robolectric's clock: work scheduled meanwhile becomes due).
 */
fun waitForApp(host: Host, condition: () -> Boolean) {
    var left = 400
    while (!condition()) {
        assertTrue("timed out; cloud got ${host.cloud.requests()}", left-- > 0)
        Thread.sleep(50)
        advanceClock(host, Duration.ofSeconds(1))
    }
}
