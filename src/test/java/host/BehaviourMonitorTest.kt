package host

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import com.lantavia.lambada.service.LambadaObserverService
import com.lantavia.lambada.scanner.falx.FalxScanService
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
 * J19: the app-anomaly command handler (behind the subscription check) starts the behaviour observer;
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
    host.bindable(LambadaObserverService::class.java)
    host.bindable(FalxScanService::class.java)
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
