package host

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import app.cyvaro.CyvaRoConfig
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.lambada.service.LambadaObserverStarter
import com.lantavia.pelridor.sdk.commands.APP_ANOMALY
import com.lantavia.pelridor.sdk.commands.CommandsHandlerImpl
import com.lantavia.pelridor.sdk.commands.PelriDorError
import com.lantavia.pelridor.sdk.commands.PelriDorPermission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

/** App anomaly, from the start and behind the subscription check at the feature's command handler. */
@RunWith(RobolectricTestRunner::class)
class AppAnomalyTest {
    @Test
    fun commandsRunTheObserverAndKeepExceptions() {
        val host = Host()
        host.cloud.setAccount("user@example.com", "account-token")
        host.startProtectionAndInitialize()
        host.call("evrovio", "login", mapOf("token" to "account-token"))

        // The subscription check stays in force: the stand-in's account has none.
        assertEquals("noSubscription", host.call("evrovio", "enablePelriDor").value)

        // Enabled, the feature runs the behaviour observer; disabled, it stops it.
        val replies = mutableListOf<Any?>()
        val answer: (EvroVioResponse<*, *>) -> Unit = { replies.add(if (it is EvroVioResponse.Success) it.response else it) }
        CommandsHandlerImpl.isAvailable(APP_ANOMALY.CMD_IS_AVAILABLE(answer))
        CommandsHandlerImpl.getMissingPermissions(APP_ANOMALY.CMD_GET_MISSING_PERMISSIONS(answer))
        CommandsHandlerImpl.enable(APP_ANOMALY.CMD_ENABLE(answer))
        CommandsHandlerImpl.isFeatureOn(APP_ANOMALY.CMD_IS_FEATURE_ON(answer))
        host.idle()
        replies += LambadaObserverStarter.isStarted()
        CommandsHandlerImpl.disable(APP_ANOMALY.CMD_DISABLE(answer))
        CommandsHandlerImpl.isFeatureOn(APP_ANOMALY.CMD_IS_FEATURE_ON(answer))
        host.idle()
        replies += LambadaObserverStarter.isStarted()
        assertEquals(listOf(true, listOf(PelriDorPermission.ACCESSIBILITY), Unit, true, true, Unit, false, false), replies)

        replies.clear()
        for (app in listOf("com.example.game", "com.example.shop", "")) {
            CommandsHandlerImpl.addException(APP_ANOMALY.CMD_ADD_EXCEPTION(app, answer))
        }
        CommandsHandlerImpl.getExceptions(APP_ANOMALY.CMD_GET_EXCEPTIONS(answer))
        CommandsHandlerImpl.removeException(APP_ANOMALY.CMD_REMOVE_EXCEPTION("com.example.shop", answer))
        CommandsHandlerImpl.getExceptions(APP_ANOMALY.CMD_GET_EXCEPTIONS(answer))
        assertEquals(PelriDorError.EmptyPackageName, ((replies[2] as EvroVioResponse.Error<*>).error as EvroVioResponseError.Feature<*>).error)
        assertEquals(setOf("com.example.game", "com.example.shop"), (replies[3] as List<*>).toSet())
        assertEquals(listOf("com.example.game"), replies[5])
    }
}

/** The behaviour observer's cloud verdict on an installed app raises the alert (a class of its own: a fresh process). */
@RunWith(RobolectricTestRunner::class)
class AppAnomalyVerdictTest {
    @Test
    fun anInstalledAppTheCloudFlagsRaisesTheAlertUnlessExcepted() {
        val host = Host()
        deviceWorkManager(host)
        host.cloud.setControlStage("""{"min":["LMB_GLOBAL_APP_INSTALL"],"max":["LMB_GLOBAL_APP_INSTALL"]}""")
        host.startProtectionAndInitialize()
        host.call("evrovio", "setupPelriDorThreatsDetectedNotificationsSettings", mapOf("settings" to Host.arguments(
            """{"appUsageAnomalyDetectedNotificationSettings": {"id": 4001, "title": "Suspicious app", "message": "%s behaves suspiciously",
            "iconResName": "ic_notification", "iconResDefType": "drawable",
            "channelSettings": {"id": "anomaly", "name": "App anomaly", "description": "d", "shouldShowBadge": true}}}""")))
        // The alert overlay too: Dart's settings, the overlay permission granted.
        ShadowSettings.setCanDrawOverlays(true)
        val theme = listOf("backgroundColor", "titlesColor", "threatLabelColor", "messagesColor", "infoMessagesColor", "infoMessagesBackgroundColor",
            "infoMessagesStrokeColor", "positiveButtonBackgroundColor", "positiveButtonTextColor", "negativeButtonBackgroundColor",
            "negativeButtonTextColor", "negativeButtonStrokeColor").associateWith { "#336699" } + mapOf("titleIconResName" to "ic_notification",
            "titleIconResDefType" to "drawable", "infoMessagesIconResName" to "ic_notification", "infoMessagesIconResDefType" to "drawable")
        host.call("evrovio", "setupPelriDorEventOverlaySettings", mapOf("settings" to mapOf("pelriDorEventOverlaySettings" to listOf("title",
            "threatLabel", "message", "infoMessage", "positiveButtonText", "negativeButtonText", "actionUninstallSuccessMessage", "actionUninstallErrorMessage",
            "actionAddToExceptionSuccessMessage", "actionAddToExceptionErrorMessage").associateWith { it } + mapOf("id" to 4101, "themeSettings" to theme,
            "commonThemeSettings" to mapOf("appCompatDialogThemeStyleResName" to "Theme.AppCompat.Dialog.Alert", "appCompatDialogThemeStyleResDefType" to "style")))))
        host.listen("evrovio_events_antimalware")
        host.call("evrovio", "markAsReadyToReceiveEvents")
        CommandsHandlerImpl.addException(APP_ANOMALY.CMD_ADD_EXCEPTION("com.example.excepted") {})
        CommandsHandlerImpl.enable(APP_ANOMALY.CMD_ENABLE {})
        host.idle()
        // the observer asks for its control stage 10 s after its start
        advanceClock(host, Duration.ofSeconds(11))
        waitForApp(host) { CyvaRoConfig.instance?.hasValidActivationState() == false }
        advanceClock(host, Duration.ofSeconds(10))

        for (pkg in listOf("com.example.excepted", "com.example.bad")) {
            host.cloud.setVerdict(pkg, 1)
            val apk = java.io.File(host.context.filesDir, "$pkg.apk").apply { writeText(pkg) }
            shadowOf(host.context.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; sourceDir = apk.path }
            })
            host.context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg")))
        }
        val texts = {
            shadowOf(host.context.getSystemService(NotificationManager::class.java)).allNotifications
                .filter { it.extras.getString(Notification.EXTRA_TITLE) == "Suspicious app" }.map { it.extras.getString(Notification.EXTRA_TEXT) }
        }
        val alerts = { host.log.filter { it.startsWith("event evrovio_events_antimalware") && "EVT_ALERT" in it } }
        waitForApp(host) { texts().isNotEmpty() && alerts().any { "com.example.bad" in it } &&
            host.cloud.requestsTo("lambada").any { "com.example.excepted" in it.body } }
        host.waitFor(1000) { false }
        assertEquals(listOf("com.example.bad behaves suspiciously"), texts())
        assertTrue(host.log.toString(), alerts().none { "com.example.excepted" in it })
        assertEquals("threatLabel", ShadowDialog.getLatestDialog()?.findViewById<android.widget.TextView>(res.R.id.threatName)?.text.toString())
    }
}
