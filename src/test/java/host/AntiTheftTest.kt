package host

import android.Manifest
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Bundle
import app.antitheft.InternalSettingsManager
import app.antitheft.LockManager
import app.events.EventDispatcher
import com.lantavia.antitheft.sdk.BDIntentService
import com.lantavia.antitheft.sdk.DeviceAdminStatusReceiver
import com.lantavia.antitheft.sdk.commands.ANTITHEFT
import com.lantavia.antitheft.sdk.commands.AntitheftError
import com.lantavia.antitheft.sdk.commands.AntitheftPermission
import com.lantavia.antitheft.sdk.commands.CommandsHandlerImpl
import com.lantavia.antitheft.sdk.service.AntiTheftService
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.sdk.core.ModulesManager
import com.lantavia.evrovio.sdk.core.PhotoDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings

/** From the start, signed in; the anti-theft commands on the start's channel answer noSubscription. */
private fun signedIn(): Host {
    val host = Host()
    host.cloud.setAccount("user@example.com", "account-token")
    host.startProtectionAndInitialize()
    host.call("evrovio", "login", mapOf("token" to "account-token"))
    // The subscription check stays in force: the stand-in's account has none.
    assertEquals("noSubscription", host.call("evrovio", "isAntiTheftLocateEnabled").value)
    return host
}

/** Runs the command at the feature's handler; answers the success value, else the error. */
private fun ask(command: ((EvroVioResponse<*, *>) -> Unit) -> ANTITHEFT<*>): Any? {
    var reply: EvroVioResponse<*, *>? = null
    CommandsHandlerImpl.sendAntitheftCommand(command { reply = it })
    return (reply as? EvroVioResponse.Success<*>)?.response ?: (reply as EvroVioResponse.Error<*>).error
}

/** The events the anti-theft SDK raises from now on, which still go on to the app's listener. */
private fun raisedEvents(): List<Events> {
    val raised = mutableListOf<Events>()
    @Suppress("UNCHECKED_CAST")
    val appListener = EventDispatcher::class.java.getDeclaredField("listener").apply { isAccessible = true }.get(EventDispatcher) as ((Events) -> Unit)?
    EventDispatcher.setListener { raised += it; appListener?.invoke(it) }
    return raised
}

/** Location permitted and on, with a fresh GPS fix. */
private fun grantLocation(host: Host) {
    shadowOf(host.context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    val locationManager = shadowOf(host.context.getSystemService(LocationManager::class.java))
    locationManager.setLocationEnabled(true)
    locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 44.4268; longitude = 26.1025; accuracy = 12f; time = System.currentTimeMillis()
        elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    })
}

/**
 * Anti-theft settings and states, and the device admin, behind the subscription check at the feature's command
 * handler. The remote commands and the failed-unlock photo and low-battery location are tested in their own classes
 * (each a fresh app process).
 */
@RunWith(RobolectricTestRunner::class)
class AntiTheftTest {
    @Test
    fun settingsStatesAndDeviceAdmin() {
        val host = signedIn()
        // Each SAVE_ state is read back under its own name.
        ask { ANTITHEFT.CMD_SAVE_LOCATE_STATE(false, it) }
        ask { ANTITHEFT.CMD_SAVE_LOCK_STATE(true, it) }
        ask { ANTITHEFT.CMD_SAVE_WIPE_STATE(false, it) }
        val states = { listOf(ask { ANTITHEFT.CMD_IS_LOCATE_ENABLED(it) }, ask { ANTITHEFT.CMD_IS_LOCK_ENABLED(it) }, ask { ANTITHEFT.CMD_IS_WIPE_ENABLED(it) }) }
        assertEquals(listOf(false, true, false), states())
        ask { ANTITHEFT.CMD_SAVE_LOCK_STATE(false, it) }
        ask { ANTITHEFT.CMD_SAVE_WIPE_STATE(true, it) }
        assertEquals(listOf(false, false, true), states())

        // Snap photo needs a camera and its permission; upload is a plain setting.
        assertEquals(AntitheftError.SnapPhotoError.HardwareNotAvailable, (ask { ANTITHEFT.CMD_SET_SNAP_PHOTO_STATUS(true, it) } as EvroVioResponseError.Feature<*>).error)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        assertEquals(AntitheftError.SnapPhotoError.MissingCameraPermission, (ask { ANTITHEFT.CMD_SET_SNAP_PHOTO_STATUS(true, it) } as EvroVioResponseError.Feature<*>).error)
        shadowOf(host.context).grantPermissions(Manifest.permission.CAMERA)
        ask { ANTITHEFT.CMD_SET_SNAP_PHOTO_STATUS(true, it) }
        ask { ANTITHEFT.CMD_SET_UPLOAD_PHOTOS_STATUS(false, it) }
        assertEquals(listOf(true, false), listOf(ask { ANTITHEFT.CMD_GET_SNAP_PHOTO_STATUS(it) }, ask { ANTITHEFT.CMD_GET_UPLOAD_PHOTOS_STATUS(it) }))

        // Location on, lock screen set, and the missing permissions as the device has them.
        grantLocation(host)
        shadowOf(host.context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        assertEquals(listOf(true, true), listOf(ask { ANTITHEFT.CMD_IS_LOCATION_ENABLED(it) }, ask { ANTITHEFT.CMD_IS_DEVICE_LOCK_SCREEN_SET(it) }))
        assertEquals(listOf(AntitheftPermission.DEVICE_ADMIN), ask { ANTITHEFT.CMD_GET_MISSING_PERMISSIONS(it) })

        // Device admin: asked for with the system's screen naming the app's admin (declared in the manifest with its
        // policies); the user accepts, as Android records it; then removed.
        ask { ANTITHEFT.CMD_ENABLE_DEVICE_ADMIN(host.activity, it) }
        val request = shadowOf(host.activity).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.action)
        val admin = request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName::class.java)!!
        val declared = host.context.packageManager.getReceiverInfo(admin, PackageManager.GET_META_DATA)
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, declared.permission)
        assertTrue(declared.metaData.getInt(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA) != 0)
        val policyManager = host.context.getSystemService(DevicePolicyManager::class.java)
        shadowOf(policyManager).setActiveAdmin(admin)
        assertEquals(true, ask { ANTITHEFT.CMD_GET_DEVICE_ADMIN_STATE(it) })
        assertEquals(emptyList<AntitheftPermission>(), ask { ANTITHEFT.CMD_GET_MISSING_PERMISSIONS(it) })
        ask { ANTITHEFT.CMD_DISABLE_DEVICE_ADMIN(it) }
        assertEquals(false, ask { ANTITHEFT.CMD_GET_DEVICE_ADMIN_STATE(it) })

        // Activation reminders: scheduled as an alarm, and cancelled.
        host.call("evrovio", "setupAntiTheftFeatureSettings", Host.arguments("""{"settings": {"featureActivation5DaysNotificationSettings":
            {"id": 31, "title": "t", "message": "m", "iconResName": "ic_notification", "iconResDefType": "drawable",
            "channelSettings": {"id": "engagement", "name": "Tips", "description": "d", "shouldShowBadge": false}}}}"""))
        val alarms = shadowOf(host.context.getSystemService(AlarmManager::class.java))
        val before = alarms.scheduledAlarms.size
        assertEquals(Host.Reply("success", true), host.call("evrovio", "scheduleAntiTheftFeatureActivationNotifications"))
        assertEquals(before + 1, alarms.scheduledAlarms.size)
        assertEquals(Host.Reply("success", true), host.call("evrovio", "cancelAntiTheftScheduledFeatureActivationNotifications"))
        assertEquals(before, alarms.scheduledAlarms.size)
    }
}

/** The remote commands a push brings (locate, lock, wipe, message), and the alarm sound. */
@RunWith(RobolectricTestRunner::class)
class AntiTheftRemoteCommandsTest {
    @Test
    fun pushCommandsLocateLockWipeAndSoundTheAlarm() {
        val host = signedIn()
        grantLocation(host)
        val deviceId = host.call("evrovio", "getDeviceId").value as String
        shadowOf(host.context.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(InternalSettingsManager.component)

        // A remote command arrives by push; the push dispatcher hands it to the anti-theft receiver, which enqueues it
        // for BDIntentService; Android's job scheduler then runs the work (Robolectric's keeps no work items, so the
        // host hands the service the work the receiver enqueued).
        val jobs = host.context.getSystemService(android.app.job.JobScheduler::class.java)!!
        fun command(name: String, params: String = "{}") {
            val appFields = """{"command": "$name", "params": $params,
                "connect_target": {"device_id": "$deviceId", "app_id": "com.lantavia.security"}}"""
            jobs.cancelAll()
            host.fcmMessage(mapOf("content" to """{"app_fields": $appFields, "user_fields": {}}"""))
            assertEquals(BDIntentService::class.java.name, jobs.allPendingJobs.single().service.className)
            BDIntentService.handleCommand(host.context, Intent(BDIntentService.ACTION_COMMAND)
                .putExtra("command", Bundle().apply { putString("app_fields", org.json.JSONObject(appFields).toString()) }))
            host.idle()
        }

        command("device_locate")
        waitForApp(host) { host.cloud.requestsTo("connect/antitheft_mgmt").any { it.rpcMethod == "locate_result" } }
        assertTrue(host.cloud.requestsTo("connect/antitheft_mgmt").single { it.rpcMethod == "locate_result" }.body.contains("\"latitude\":44.4268"))

        command("device_lock")
        assertTrue(host.context.getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked)

        command("device_wipe")
        assertEquals(1L, shadowOf(host.context.getSystemService(DevicePolicyManager::class.java)).wipeCalledTimes)

        // The message raises the alarm event, which the anti-theft event handler turns into the alarm overlay (Dart's
        // overlay settings, the overlay permission granted).
        ShadowSettings.setCanDrawOverlays(true)
        host.call("evrovio", "setupAntiTheftFeatureSettings", Host.arguments("""{"settings": {"alertAlarmOverlaySettings": {"id": 41,
            "title": "Alarm", "messageStopAlert": "Stop", "positiveStopButtonText": "Stop", "positiveOkButtonText": "OK", "themeSettings": {
            "titleIconResName": "ic_notification", "titleIconResDefType": "drawable", "backgroundColor": "#FFFFFF", "titlesColor": "#000000",
            "messagesColor": "#000000", "positiveButtonBackgroundColor": "#336699", "positiveButtonTextColor": "#FFFFFF"}, "commonThemeSettings":
            {"appCompatDialogThemeStyleResName": "Theme.AppCompat.Dialog.Alert", "appCompatDialogThemeStyleResDefType": "style"}}}}"""))
        val raised = raisedEvents()
        command("device_message", """{"message": "Please call 555 0100", "play_sound": true}""")
        val alarm = raised.filterIsInstance<ANTITHEFT.EVT_ALARM_RECEIVED>().single()
        assertEquals(listOf<Any?>(true, "Please call 555 0100"), listOf(alarm.playSound, alarm.message))
        assertTrue(host.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })

        // The alarm sound, started and stopped at the feature's handler (the overlay's own start answers noSubscription).
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        assertEquals(Unit, ask { ANTITHEFT.CMD_START_ALERT_SOUND(it) })
        assertTrue(LockManager.getInstance(host.context).mediaPlayer!!.isPlaying)
        assertEquals(Unit, ask { ANTITHEFT.CMD_STOP_ALERT_SOUND(it) })
        assertEquals(null, LockManager.getInstance(host.context).mediaPlayer)

        // A second start while the sound plays keeps the user's volume: the stop puts the alarm stream back to it.
        val audio = host.context.getSystemService(AudioManager::class.java)!!
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0)
        assertEquals(Unit, ask { ANTITHEFT.CMD_START_ALERT_SOUND(it) })
        assertEquals(Unit, ask { ANTITHEFT.CMD_START_ALERT_SOUND(it) })
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertEquals(Unit, ask { ANTITHEFT.CMD_STOP_ALERT_SOUND(it) })
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM))
    }
}

/** A failed unlock's photo and its upload, the location sent once when the battery runs low, and logout stopping the service. */
@RunWith(RobolectricTestRunner::class)
class AntiTheftUnlockAndBatteryTest {
    @Test
    fun failedUnlocksTakeAPhotoAndLowBatterySendsTheLocationOnce() {
        val host = signedIn()
        grantLocation(host)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        shadowOf(host.context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        // The subscription grants the feature: the handler registers its receivers.
        ModulesManager.sendOnFeaturesUpdated(setOf("antitheft"))
        host.idle()
        ask { ANTITHEFT.CMD_SET_SNAP_PHOTO_STATUS(true, it) }
        ask { ANTITHEFT.CMD_SET_UPLOAD_PHOTOS_STATUS(true, it) }
        val raised = raisedEvents()

        // Android tells the device admin of each failed unlock; the third takes a photo (Robolectric's camera hands
        // over an empty picture, saved as it comes).
        repeat(3) {
            DeviceAdminStatusReceiver().onReceive(host.context, Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED))
            host.idle()
        }
        @Suppress("UNCHECKED_CAST")
        val photos = ask { ANTITHEFT.CMD_GET_ALL_SAVED_PHOTOS(it) } as List<PhotoDetails>
        assertEquals(photos.toString(), 1, photos.size)
        val failed = raised.filterIsInstance<ANTITHEFT.EVT_DEVICE_UNLOCK_FAILED>()
        assertEquals(listOf(1, 2, 3), failed.map { it.attempt })
        assertEquals(photos.single().fileName, failed.last().photoDetails!!.fileName)
        // Its upload goes out with the signed-in account's PDI, and the stored file is sent to the account's devices.
        waitForApp(host) { host.cloud.requestsTo("connect/antitheft_mgmt").any { it.rpcMethod == "send_pic" } }
        assertTrue(host.cloud.requestsTo("katastif/manager").any { photos.single().fileName in it.body && "stand-in-user-token" in it.body })
        ask { ANTITHEFT.CMD_DELETE_SAVED_PHOTO(photos.single().fileName, it) }
        assertEquals(emptyList<PhotoDetails>(), ask { ANTITHEFT.CMD_GET_ALL_SAVED_PHOTOS(it) })

        // The battery drops to the threshold and below, as Android reports it: the location goes out once.
        for (level in listOf(50, 23, 20)) {
            host.context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100))
            host.idle()
        }
        waitForApp(host) { host.cloud.requestsTo("connect/antitheft_mgmt").any { it.rpcMethod == "locate_result" } }
        Thread.sleep(500); host.idle()
        assertEquals(1, host.cloud.requestsTo("connect/antitheft_mgmt").count { it.rpcMethod == "locate_result" })

        // Logout disposes the feature: its service stops, and the service starter's broadcast no longer brings it back.
        assertTrue(host.log.toString(), host.service(AntiTheftService::class.java) != null)
        assertEquals(Host.Reply("success", true), host.call("evrovio", "logout"))
        host.waitFor { host.service(AntiTheftService::class.java) == null }
        host.broadcast("com.lantavia.antitheft.sdk.FOREGROUND_SERVICE_STARTER")
        assertNull(host.log.toString(), host.service(AntiTheftService::class.java))
    }
}
