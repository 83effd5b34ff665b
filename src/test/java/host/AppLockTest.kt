package host

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.hardware.Camera
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.view.View
import android.view.WindowManager
import android.widget.Button
import antitheft2.TrustedDeviceStore
import applock.engine.ApplockEngine
import android.hardware.biometrics.BiometricManager
import com.lantavia.applock.sdk.internal.ui.HybridController
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import com.lantavia.applock.sdk.commands.APP_LOCK
import com.lantavia.applock.sdk.commands.AppDetails
import com.lantavia.applock.sdk.commands.BluetoothDevice
import com.lantavia.applock.sdk.commands.CommandsHandlerImpl
import com.lantavia.applock.sdk.commands.LockMode
import com.lantavia.applock.sdk.commands.TrustedWifi
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.ModulesManager
import com.lantavia.evrovio.sdk.core.PhotoDetails
import com.lantavia.security.R
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.ShadowWindowManagerImpl

/** App lock on the "evrovio" channel. */
@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    @Test
    fun aPinIsSetAndAnAppLockedAndUnlocked() {
        val host = Host()
        // Two apps on the launcher.
        for (pkg in listOf("com.example.bank", "com.example.mail")) {
            shadowOf(host.context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"
                    applicationInfo = ApplicationInfo().apply { packageName = pkg } } })
        }
        host.cloud.setAccount("user@example.com", "account-token")
        host.startProtectionAndInitialize()
        host.call("evrovio", "login", mapOf("token" to "account-token"))
        // The subscription check stays in force: the stand-in's account has none.
        assertEquals("noSubscription", host.call("evrovio", "setPin", mapOf("pin" to "4321")).value)

        val replies = mutableListOf<EvroVioResponse<*, *>>()
        CommandsHandlerImpl.setPIN(APP_LOCK.CMD_SET_PIN("12") { replies += it })
        CommandsHandlerImpl.setPIN(APP_LOCK.CMD_SET_PIN("4321") { replies += it })
        CommandsHandlerImpl.isPINSet(APP_LOCK.CMD_IS_PIN_SET { replies += it })
        CommandsHandlerImpl.lockApp(APP_LOCK.CMD_LOCK_APP("com.example.bank") { replies += it })
        CommandsHandlerImpl.lockApp(APP_LOCK.CMD_LOCK_APP("com.example.mail") { replies += it })
        CommandsHandlerImpl.isAnyAppLocked(APP_LOCK.CMD_IS_ANY_APP_LOCKED { replies += it })
        CommandsHandlerImpl.unlockApp(APP_LOCK.CMD_UNLOCK_APP("com.example.bank") { replies += it })
        CommandsHandlerImpl.getAllApps(APP_LOCK.CMD_GET_ALL_APPS { replies += it })
        CommandsHandlerImpl.setLockMode(APP_LOCK.CMD_SET_LOCK_MODE(LockMode.BRIEF_EXIT) { replies += it })
        CommandsHandlerImpl.getLockMode(APP_LOCK.CMD_GET_LOCK_MODE { replies += it })
        assertTrue(replies.toString(), replies[0] is EvroVioResponse.Error && replies[1] is EvroVioResponse.Success)
        val answers = replies.map { (it as? EvroVioResponse.Success)?.response }
        assertEquals(listOf(true, true), listOf(answers[2], answers[5]))
        assertEquals(mapOf("com.example.bank" to false, "com.example.mail" to true), (answers[7] as Set<*>).associate { (it as AppDetails).packageName to it.locked })
        assertEquals(LockMode.BRIEF_EXIT, answers[9])
    }

    @Test
    fun anUnknownLockModeIsRefused() {
        val host = Host()
        host.call("evrovio_background_service", "startAndroidService", mapOf("permanentServiceNotificationSettings" to null))
        assertEquals(Host.Reply("error", "-1", "Invalid lock mode argument"), host.call("evrovio", "setLockMode", mapOf("lockMode" to "SOMETIMES")))
    }
}

/** A locked app in the foreground gets the lock screen (a class of its own: a fresh process for WorkManager). */
@RunWith(RobolectricTestRunner::class)
class AppLockScreenTest {
    @Test
    fun aLockedAppInTheForegroundIsLockedUntilTheRightPinAndTheThirdFailureTakesAPhoto() {
        val host = Host()
        deviceWorkManager(host)
        // The device: a front camera, camera and overlay permissions, the bank app installed.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        shadowOf(host.context).grantPermissions(Manifest.permission.CAMERA)
        ShadowSettings.setCanDrawOverlays(true)
        installBank(host)
        host.startProtectionAndInitialize()
        host.call("evrovio", "setupAndroidAppLockNotificationsSettings", Host.arguments("""{"settings": {"unlockAttemptNotificationSettings":
            {"id": 7001, "title": "t", "message": "m", "iconResName": "ic_notification", "iconResDefType": "drawable",
            "channelSettings": {"id": "applock", "name": "App lock", "description": "d", "shouldShowBadge": true}}}}"""))
        host.listen("evrovio_events")
        host.call("evrovio", "markAsReadyToReceiveEvents")

        val replies = mutableListOf<EvroVioResponse<*, *>>()
        CommandsHandlerImpl.setPIN(APP_LOCK.CMD_SET_PIN("4321") { replies += it })
        CommandsHandlerImpl.setSnapPhotoStatus(APP_LOCK.CMD_SET_SNAP_PHOTO_STATUS(true) { replies += it })
        CommandsHandlerImpl.setUploadPhotosStatus(APP_LOCK.CMD_SET_UPLOAD_PHOTOS_STATUS(false) { replies += it })
        CommandsHandlerImpl.setUseRandomKeyboardStatus(APP_LOCK.CMD_SET_USE_RANDOM_KEYBOARD_STATUS(true) { replies += it })
        // Without biometrics the lock is the PIN screen drawn over the app.
        CommandsHandlerImpl.setUseBiometrics(APP_LOCK.CMD_SET_USE_BIOMETRICS(false) { replies += it })
        CommandsHandlerImpl.lockApp(APP_LOCK.CMD_LOCK_APP("com.example.bank") { replies += it })
        CommandsHandlerImpl.getSnapPhotoStatus(APP_LOCK.CMD_GET_SNAP_PHOTO_STATUS { replies += it })
        CommandsHandlerImpl.getUploadPhotosStatus(APP_LOCK.CMD_GET_UPLOAD_PHOTOS_STATUS { replies += it })
        CommandsHandlerImpl.getUseRandomKeyboardStatus(APP_LOCK.CMD_GET_USE_RANDOM_KEYBOARD_STATUS { replies += it })
        CommandsHandlerImpl.getUseBiometrics(APP_LOCK.CMD_GET_USE_BIOMETRICS { replies += it })
        assertEquals(replies.toString(), listOf(true, false, true, false), replies.takeLast(4).map { (it as EvroVioResponse.Success).response })
        grantAppLock(host)

        // The bank app comes to the foreground, as Android records it in the usage events.
        shadowOf(host.context.getSystemService(UsageStatsManager::class.java))
            .addEvent("com.example.bank", System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
        waitForApp(host) { lockScreen(host) != null }

        // Three wrong PINs on the shuffled keypad (a wrong PIN grows on to 8 digits, then clears).
        repeat(6) { type(host, "0000") }
        assertEquals(3, TrustedDeviceStore.getInstance().applockFailedAttempts)
        waitForApp(host) { host.log.count { "EVT_APP_UNLOCK" in it } == 3 }
        val events = host.log.filter { "EVT_APP_UNLOCK" in it }
        assertTrue(events.toString(), events.all { "status\\\":false" in it } && "photoDetails" in events[2] && "photoDetails" !in events[1])
        val photos = mutableListOf<EvroVioResponse<*, *>>()
        CommandsHandlerImpl.getAllSavedPhotos(APP_LOCK.CMD_GET_ALL_SAVED_PHOTOS { photos += it })
        val photo = ((photos[0] as EvroVioResponse.Success).response as List<*>).single() as PhotoDetails
        val notification = shadowOf(host.context.getSystemService(NotificationManager::class.java)).getNotification(7001)
        assertEquals("Someone tried to open Bank with a wrong PIN. A photo was taken.", notification.extras.getString(Notification.EXTRA_TEXT))

        // The right PIN takes the lock screen down.
        type(host, "4321")
        waitForApp(host) { lockScreen(host) == null }

        CommandsHandlerImpl.deleteSavedPhoto(APP_LOCK.CMD_DELETE_SAVED_PHOTO(photo.fileName) { photos += it })
        CommandsHandlerImpl.getAllSavedPhotos(APP_LOCK.CMD_GET_ALL_SAVED_PHOTOS { photos += it })
        assertEquals(emptyList<Any>(), (photos[2] as EvroVioResponse.Success).response)
    }
}

/** Smart unlock on a trusted Wi-Fi or Bluetooth device (a class of its own: a fresh process for WorkManager). */
@RunWith(RobolectricTestRunner::class)
class AppLockSmartUnlockTest {
    @Test
    fun trustedWifiAndBluetoothSkipTheLockWhileSmartUnlockIsOn() {
        val host = Host()
        deviceWorkManager(host)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(host.context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_CONNECT)
        // The device is on the Wi-Fi "Home" and paired with the car's Bluetooth, which is connected.
        val connectivity = host.context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        shadowOf(host.context.getSystemService(WifiManager::class.java)).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setSSID("Home"); shadowOf(it).setBSSID("aa:bb:cc:dd:ee:ff"); shadowOf(it).setNetworkId(1)
        })
        shadowOf(host.context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true)
        shadowOf(host.context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val adapter = host.context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(ShadowBluetoothDevice.newInstance("11:22:33:44:55:66").also {
            shadowOf(it).setName("Car"); shadowOf(it).setConnected(true)
        }))
        host.startProtectionAndInitialize()

        val replies = mutableListOf<Any?>()
        val reply: (EvroVioResponse<*, *>) -> Unit = { replies += if (it is EvroVioResponse.Success) it.response else it }
        CommandsHandlerImpl.setPIN(APP_LOCK.CMD_SET_PIN("4321", reply))
        CommandsHandlerImpl.lockApp(APP_LOCK.CMD_LOCK_APP("com.example.bank", reply))
        CommandsHandlerImpl.addCurrentWifiTrusted(APP_LOCK.CMD_ADD_CURRENT_WIFI_TRUSTED(reply))
        CommandsHandlerImpl.isCurrentWifiTrusted(APP_LOCK.CMD_IS_CURRENT_WIFI_TRUSTED(reply))
        CommandsHandlerImpl.getTrustedWifis(APP_LOCK.CMD_GET_TRUSTED_WIFIS(reply))
        CommandsHandlerImpl.setSmartWifiStatus(APP_LOCK.CMD_SET_SMART_WIFI_STATUS(true, reply))
        CommandsHandlerImpl.setSmartBluetoothStatus(APP_LOCK.CMD_SET_SMART_BLUETOOTH_STATUS(true, reply))
        val car = BluetoothDevice("Car", "11:22:33:44:55:66", isConnected = true, isTrusted = false)
        CommandsHandlerImpl.addTrustedBluetoothDevice(APP_LOCK.CMD_ADD_TRUSTED_BLUETOOTH_DEVICE(car, reply))
        CommandsHandlerImpl.getBluetoothDevices(APP_LOCK.CMD_GET_BLUETOOTH_DEVICES(reply))
        CommandsHandlerImpl.setUseBiometrics(APP_LOCK.CMD_SET_USE_BIOMETRICS(false, reply)) // the PIN screen over the app
        assertEquals(true, replies[3])
        assertEquals(listOf("Home" to "aa:bb:cc:dd:ee:ff"), (replies[4] as List<*>).map { (it as TrustedWifi).ssid to it.bssid })
        assertEquals(listOf(car.copy(isTrusted = true)), replies[8])
        grantAppLock(host)

        // On the trusted Wi-Fi the bank app opens without the lock; then (Wi-Fi no longer trusted) the car's
        // Bluetooth keeps it open; with neither trusted, the lock screen shows.
        var unlocks = ApplockEngine.lastUnlockTime
        for (step in 0..2) {
            when (step) {
                1 -> CommandsHandlerImpl.removeTrustedWifi(APP_LOCK.CMD_REMOVE_TRUSTED_WIFI("aa:bb:cc:dd:ee:ff", "Home", reply))
                2 -> CommandsHandlerImpl.removeTrustedBluetoothDevice(APP_LOCK.CMD_REMOVE_TRUSTED_BLUETOOTH_DEVICE(car, reply))
            }
            val usage = shadowOf(host.context.getSystemService(UsageStatsManager::class.java))
            usage.addEvent("com.android.launcher", System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
            // the engine has seen the launcher in front before the bank app comes back
            waitForApp(host) { host.service(com.lantavia.applock.sdk.internal.PollingService::class.java)?.engine?.foregroundPackage == "com.android.launcher" }
            usage.addEvent("com.example.bank", System.currentTimeMillis() + 1, UsageEvents.Event.ACTIVITY_RESUMED)
            if (step < 2) {
                waitForApp(host) { ApplockEngine.lastUnlockTime != unlocks }
                unlocks = ApplockEngine.lastUnlockTime
                assertEquals(null, lockScreen(host))
            } else waitForApp(host) { lockScreen(host) != null }
        }
        CommandsHandlerImpl.isCurrentWifiTrusted(APP_LOCK.CMD_IS_CURRENT_WIFI_TRUSTED(reply))
        CommandsHandlerImpl.getBluetoothDevices(APP_LOCK.CMD_GET_BLUETOOTH_DEVICES(reply))
        assertEquals(listOf(false, listOf(car)), replies.takeLast(2))
    }
}

private fun installBank(host: Host) = shadowOf(host.context.packageManager).installPackage(PackageInfo().apply {
    packageName = "com.example.bank"
    applicationInfo = ApplicationInfo().apply { packageName = "com.example.bank"; nonLocalizedLabel = "Bank" }
})

private fun grantAppLock(host: Host) {
    host.idle() // Android has done the service stops asked for so far (nothing was running)
    // The subscription grants the feature: monitoring starts (the polling service, through its worker).
    ModulesManager.sendOnFeaturesUpdated(setOf("applock"))
    // The device has been up a while (the lock screen counts its 30 s unlock timeout on the boot clock).
    advanceClock(host, Duration.ofSeconds(40))
}

/** The lock screen's window, when one is shown over the apps. */
private fun lockScreen(host: Host): View? = Shadow.extract<ShadowWindowManagerImpl>(host.context.getSystemService(WindowManager::class.java)).views
    .lastOrNull { it.findViewById<View>(R.id.keypad) != null }

/** Taps the keypad keys labelled with [digits]. */
private fun type(host: Host, digits: String) {
    for (digit in digits) {
        val keypad = lockScreen(host)!!.findViewById<View>(R.id.keypad)!!
        val keys = listOf(R.id.keypad0, R.id.keypad1, R.id.keypad2, R.id.keypad3, R.id.keypad4,
            R.id.keypad5, R.id.keypad6, R.id.keypad7, R.id.keypad8, R.id.keypad9).map { keypad.findViewById<Button>(it)!! }
        keys.first { it.text.toString() == digit.toString() }.performClick()
        host.idle()
    }
}

/** With biometrics on, the lock is shown in the app's own screen and the user's fingerprint opens the app. */
@RunWith(RobolectricTestRunner::class)
class AppLockBiometricTest {
    @Test
    fun aLockedAppOpensWhenTheBiometricPromptSucceeds() {
        val host = Host()
        deviceWorkManager(host)
        ShadowSettings.setCanDrawOverlays(true)
        Shadow.extract<ShadowBiometricManager>(host.context.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG) // an enrolled fingerprint
        }
        installBank(host)
        host.startProtectionAndInitialize()
        host.listen("evrovio_events")
        host.call("evrovio", "markAsReadyToReceiveEvents")
        val replies = mutableListOf<EvroVioResponse<*, *>>()
        CommandsHandlerImpl.setPIN(APP_LOCK.CMD_SET_PIN("4321") { replies += it })
        CommandsHandlerImpl.setUseBiometrics(APP_LOCK.CMD_SET_USE_BIOMETRICS(true) { replies += it })
        CommandsHandlerImpl.lockApp(APP_LOCK.CMD_LOCK_APP("com.example.bank") { replies += it })
        grantAppLock(host)

        val usage = shadowOf(host.context.getSystemService(UsageStatsManager::class.java))
        usage.addEvent("com.example.bank", System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
        val lock = HybridController.EmptyActivity::class.java.name
        waitForApp(host) { shadowOf(host.context).peekNextStartedActivity()?.component?.className == lock }
        // Before the lock screen is up, the user presses Home (the launcher comes to the front) and opens the bank app again.
        val engine = host.service(com.lantavia.applock.sdk.internal.PollingService::class.java)!!.engine
        host.broadcast(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, JSONObject().put("reason", "homekey"))
        usage.addEvent("com.android.launcher", System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
        waitForApp(host) { engine.foregroundPackage == "com.android.launcher" }
        usage.addEvent("com.example.bank", System.currentTimeMillis() + 1, UsageEvents.Event.ACTIVITY_RESUMED)
        waitForApp(host) { engine.foregroundPackage == "com.example.bank" }
        val screen = Robolectric.buildActivity(HybridController.EmptyActivity::class.java, shadowOf(host.context).nextStartedActivity).setup()
        host.idle()
        // The lock screen stays up over the bank app.
        assertEquals(ApplockEngine.EngineState.VISIBLE, engine.state)
        assertFalse(screen.get().isFinishing)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitForApp(host) { host.log.any { "EVT_APP_UNLOCK" in it } }
        assertTrue(host.log.filter { "EVT_APP_UNLOCK" in it }.toString(), host.log.any { "EVT_APP_UNLOCK" in it && "status\\\":true" in it })
        waitForApp(host) { screen.get().isFinishing }
    }
}
