/*
 * Routes app-lock commands from the SDK to the AppLockManager singleton and hands each result back
 * through the command's callback. initAppLock registers a module listener, initialises the manager
 * with the provider context and builds the TrustedWifiMerger. sendAppLockCommand then picks a
 * handler by command type. Each handler reads or changes manager state, logs the response and
 * invokes cmd.callback; most handlers that change settings also request a service restart first.
 * The listener turns monitoring on or off when the "applock" feature appears or disappears.
 * AppLockState takes a snapshot of the manager for reporting as JSON.
 */
package com.lantavia.applock.sdk.commands

import android.annotation.SuppressLint
import antitheft2.AppLockManager
import antitheft2.bluetoothDeviceToJson
import antitheft2.trustedWifiToJson
import com.bd.android.shared.sphoto.SPhotoManager
import com.lantavia.applock.sdk.commands.AppLockError.BatteryOptimizationError.AlreadyIgnoring
import com.lantavia.applock.sdk.commands.AppLockError.SmartUnlockError.BluetoothHardwareNotAvailable
import com.lantavia.applock.sdk.commands.AppLockError.SmartUnlockError.BluetoothServiceNotAvailable
import com.lantavia.applock.sdk.commands.AppLockError.SmartUnlockError.MissingBluetoothPermission
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.EvroVioSettings
import com.lantavia.evrovio.sdk.core.ModuleState
import com.lantavia.evrovio.sdk.core.ModulesManager
import com.lantavia.evrovio.sdk.core.PhotoDetails
import app.network2.TrustedWifiMerger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Singleton that implements CommandsHandler, so its fields hold state for the whole process.
 * trustedWifiMerger is lateinit: any path that reaches registerOrUnregisterListeners before
 * initAppLock has assigned it fails with UninitializedPropertyAccessException.
 */
internal object CommandsHandlerImpl : CommandsHandler {

    /**
     * The object holds a TrustedWifiMerger built from the context returned by
     * EvroVioProvider.context. Lint would flag that as a static Context holder.
     */
    @SuppressLint("StaticFieldLeak")
    private lateinit var trustedWifiMerger: TrustedWifiMerger
    /**
     * Set to true only by initAppLock; nothing in this object sets it back to false.
     */
    private var isModuleInitialized = false
    /**
     * One AppLockState instance, returned by every getModuleState call, so each refreshState
     * overwrites the snapshot that earlier callers already hold.
     */
    private val appLockState = AppLockState()

    /**
     * Handlers call this after they change a setting and before they invoke the callback, so the
     * restart is requested before the caller is told the result. It goes through the "restart"
     * action of updateServices.
     */
    private fun refreshPollingService() {
        val appLockManager = AppLockManager.getInstance()
        appLockManager.updateServices("restart")
    }

    /**
     * Registered with ModulesManager in initAppLock. It links feature updates, the module-state
     * query and disposal to the app-lock manager.
     */
    private val mModuleListener = object : ModulesManager.ModuleListener {
        override fun onFeaturesUpdated(features: Set<String>) {
            // Example: features {"applock"} while the stored EvroVioSettings.appLockState is false
            // gives true != false, so the new value is stored and monitoring starts. A second
            // update with the same set changes nothing, so monitoring is not restarted again.
            val enabledForModule = features.contains("applock")
            if (enabledForModule != EvroVioSettings.appLockState) {
                EvroVioSettings.appLockState = enabledForModule
                registerOrUnregisterListeners(enabledForModule)
            }
        }

        // Returns the shared snapshot. Callers are expected to call refreshState on it before they
        // read it.
        override fun getModuleState(): ModuleState {
            return appLockState
        }

        override fun dispose() {
            // Skips disposal when the manager was never initialised, so a dispose that arrives
            // before initAppLock never calls getInstance.
            if (AppLockManager.isInitialized()) {
                AppLockManager.getInstance().dispose(false)
            }
        }
    }

    /**
     * Enabling restarts monitoring, sets up the photo manager and starts the Wi-Fi listener.
     * Disabling stops monitoring and the Wi-Fi listener but does not touch the photo manager. Both
     * branches use trustedWifiMerger, so initAppLock must already have run.
     */
    private fun registerOrUnregisterListeners(enabled: Boolean) {
        if (enabled) {
            val appLockManager = AppLockManager.getInstance()
            appLockManager.restartMonitoring()
            AppLockManager.initPhotoManager()
            trustedWifiMerger.startListening()
        } else {
            val appLockManager = AppLockManager.getInstance()
            appLockManager.stopMonitoring()
            trustedWifiMerger.stopListening()
        }
    }

    /**
     * Reports whether initAppLock has finished its steps. A false value means the manager and
     * trustedWifiMerger may not exist yet.
     */
    fun isModuleInitialized() = isModuleInitialized

    /**
     * The manager and the merger are built from the same EvroVioProvider.context. The flag is set
     * last, so it is true only after every step before it returned without throwing.
     */
    fun initAppLock() {
        ModulesManager.registerListener(mModuleListener)
        val applicationContext = EvroVioProvider.context
        AppLockManager.init(applicationContext)
        trustedWifiMerger = TrustedWifiMerger(applicationContext)
        isModuleInitialized = true
    }


    /**
     * Each handler matched here invokes cmd.callback once on each of its paths. A command type not
     * listed falls into the else branch, which does nothing, and its callback is never invoked.
     */
    fun sendAppLockCommand(cmd: APP_LOCK<*>) {
        when (cmd) {
            is APP_LOCK.CMD_GET_MISSING_PERMISSIONS -> getMissingPermissions(cmd)
            is APP_LOCK.CMD_SET_PIN -> setPIN(cmd)
            is APP_LOCK.CMD_IS_PIN_SET -> isPINSet(cmd)
            is APP_LOCK.CMD_SET_USE_BIOMETRICS -> setUseBiometrics(cmd)
            is APP_LOCK.CMD_GET_USE_BIOMETRICS -> getUseBiometrics(cmd)
            is APP_LOCK.CMD_SET_SNAP_PHOTO_STATUS -> setSnapPhotoStatus(cmd)
            is APP_LOCK.CMD_GET_SNAP_PHOTO_STATUS -> getSnapPhotoStatus(cmd)
            is APP_LOCK.CMD_SET_UPLOAD_PHOTOS_STATUS -> setUploadPhotosStatus(cmd)
            is APP_LOCK.CMD_GET_UPLOAD_PHOTOS_STATUS -> getUploadPhotosStatus(cmd)
            is APP_LOCK.CMD_GET_ALL_SAVED_PHOTOS -> getAllSavedPhotos(cmd)
            is APP_LOCK.CMD_DELETE_SAVED_PHOTO -> deleteSavedPhoto(cmd)
            is APP_LOCK.CMD_IS_ANY_APP_LOCKED -> isAnyAppLocked(cmd)
            is APP_LOCK.CMD_GET_ALL_APPS -> getAllApps(cmd)
            is APP_LOCK.CMD_LOCK_APP -> lockApp(cmd)
            is APP_LOCK.CMD_UNLOCK_APP -> unlockApp(cmd)
            is APP_LOCK.CMD_SET_LOCK_MODE -> setLockMode(cmd)
            is APP_LOCK.CMD_GET_LOCK_MODE -> getLockMode(cmd)
            is APP_LOCK.CMD_SET_USE_RANDOM_KEYBOARD_STATUS -> setUseRandomKeyboardStatus(cmd)
            is APP_LOCK.CMD_GET_USE_RANDOM_KEYBOARD_STATUS -> getUseRandomKeyboardStatus(cmd)
            is APP_LOCK.CMD_SET_SMART_WIFI_STATUS -> setSmartWifiStatus(cmd)
            is APP_LOCK.CMD_GET_SMART_WIFI_STATUS -> getSmartWifiStatus(cmd)
            is APP_LOCK.CMD_IS_CURRENT_WIFI_TRUSTED -> isCurrentWifiTrusted(cmd)
            is APP_LOCK.CMD_ADD_CURRENT_WIFI_TRUSTED -> addCurrentWifiTrusted(cmd)
            is APP_LOCK.CMD_REMOVE_CURRENT_WIFI_TRUSTED -> removeCurrentWifiTrusted(cmd)
            is APP_LOCK.CMD_GET_CURRENT_WIFI_SSID -> getCurrentWifiSSID(cmd)
            is APP_LOCK.CMD_REMOVE_TRUSTED_WIFI -> removeTrustedWifi(cmd)
            is APP_LOCK.CMD_ADD_TRUSTED_WIFI -> addTrustedWifi(cmd)
            is APP_LOCK.CMD_GET_TRUSTED_WIFIS -> getTrustedWifis(cmd)
            is APP_LOCK.CMD_SET_SMART_BLUETOOTH_STATUS -> setSmartBluetoothStatus(cmd)
            is APP_LOCK.CMD_GET_SMART_BLUETOOTH_STATUS -> getSmartBluetoothStatus(cmd)
            is APP_LOCK.CMD_GET_BLUETOOTH_DEVICES -> getBluetoothDevices(cmd)
            is APP_LOCK.CMD_ADD_TRUSTED_BLUETOOTH_DEVICE -> addTrustedBluetoothDevice(cmd)
            is APP_LOCK.CMD_REMOVE_TRUSTED_BLUETOOTH_DEVICE -> removeTrustedBluetoothDevice(cmd)
            is APP_LOCK.CMD_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS -> requestIgnoreBatteryOptimizations(cmd)
            else -> Unit
        }
    }

    /**
     * missingPermissions is wrapped as a Success, so an empty list means nothing is missing.
     */
    override fun getMissingPermissions(cmd: APP_LOCK.CMD_GET_MISSING_PERMISSIONS) {
        val missingPermissions = AppLockManager.getInstance().missingPermissions
        val response = EvroVioResponse.Success(missingPermissions)
        cmd.log(response)
        cmd.callback.invoke(response)
    }

    /**
     * changePin builds the response itself, so a rejected PIN comes back as the manager's own
     * error. The service restart is still requested whatever the outcome.
     */
    override fun setPIN(cmd: APP_LOCK.CMD_SET_PIN) {
        val appLockManager = AppLockManager.getInstance()
        val response = appLockManager.changePin(cmd.pin)
        cmd.log(response)
        refreshPollingService()
        cmd.callback.invoke(response)
    }

    override fun isPINSet(cmd: APP_LOCK.CMD_IS_PIN_SET) {
        val appLockManager = AppLockManager.getInstance()
        val response = EvroVioResponse.Success(appLockManager.hasApplicationPin())
        cmd.log(response)
        cmd.callback.invoke(response)
    }

    /**
     * Same pattern as setPIN. The manager's response is passed through, and the restart happens on
     * success and on error.
     */
    override fun setUseBiometrics(cmd: APP_LOCK.CMD_SET_USE_BIOMETRICS) {
        val appLockManager = AppLockManager.getInstance()
        val response = appLockManager.setUseBiometrics(cmd.enabled)
        cmd.log(response)
        refreshPollingService()
        cmd.callback.invoke(response)
    }

    /**
     * isBiometricsEnabled already returns a full response, so it is not wrapped in Success here.
     */
    override fun getUseBiometrics(cmd: APP_LOCK.CMD_GET_USE_BIOMETRICS) {
        val appLockManager = AppLockManager.getInstance()
        val response = appLockManager.isBiometricsEnabled()
        cmd.log(response)
        cmd.callback.invoke(response)
    }

    /**
     * The explicit type pins the error side to SnapPhotoError, which is what setPhotoCapture
     * returns when photo capture cannot be enabled.
     */
    override fun setSnapPhotoStatus(cmd: APP_LOCK.CMD_SET_SNAP_PHOTO_STATUS) {
        val appLockManager = AppLockManager.getInstance()
        val response: EvroVioResponse<Unit, AppLockError.SnapPhotoError> =
            appLockManager.setPhotoCapture(cmd.enabled)
        cmd.log(response)
        refreshPollingService()
        cmd.callback.invoke(response)
    }

    override fun getSnapPhotoStatus(cmd: APP_LOCK.CMD_GET_SNAP_PHOTO_STATUS) {
        val appLockManager = AppLockManager.getInstance()
        val response = EvroVioResponse.Success(appLockManager.isPhotoEnabled())
        cmd.log(response)
        cmd.callback.invoke(response)
    }

    /**
     * setPhotoUpload gives no result that is used here, so the caller always receives
     * Success(Unit) unless the call throws.
     */
    override fun setUploadPhotosStatus(cmd: APP_LOCK.CMD_SET_UPLOAD_PHOTOS_STATUS) {
        val appLockManager = AppLockManager.getInstance()
        appLockManager.setPhotoUpload(cmd.enabled)
        val response = EvroVioResponse.Success(Unit)
        cmd.log(response)
        refreshPollingService()
        cmd.callback.invoke(response)
    }

    override fun getUploadPhotosStatus(cmd: APP_LOCK.CMD_GET_UPLOAD_PHOTOS_STATUS) {
        val appLockManager = AppLockManager.getInstance()
        val response = EvroVioResponse.Success(appLockManager.isPhotoUploadEnabled())
        cmd.log(response)
        cmd.callback.invoke(response)
    }

    /**
     * photos is read as a finished response, so an error from the photo store reaches the caller
     * as is.
     */
    override fun getAllSavedPhotos(cmd: APP_LOCK.CMD_GET_ALL_SAVED_PHOTOS) {
        val appLockManager = AppLockManager.getInstance()
        val response: EvroVioResponse<List<PhotoDetails>, AppLockError.SnapPhotoError> =
            appLockManager.photos
        cmd.log(response)
        cmd.callback.invoke(response)
    }

    /**
     * The photo is picked by cmd.fileName. No service restart follows, unlike most of the handlers
     * that change state.
     */
    override fun deleteSavedPhoto(cmd: APP_LOCK.CMD_DELETE_SAVED_PHOTO) {
        val appLockManager = AppLockManager.getInstance()
        val response: EvroVioResponse<Unit, AppLockError.SnapPhotoError> = appLockManager.deletePhoto(cmd.fileName)
        cmd.log(response)
        cmd.callback.invoke(response)
    }

    /**
     * Reports only whether at least one app is locked, not which apps are locked.
     */
    override fun isAnyAppLocked(cmd: APP_LOCK.CMD_IS_ANY_APP_LOCKED) {
        val appLockManager = AppLockManager.getInstance()
        val response = EvroVioResponse.Success(appLockManager.hasLockedApps())
        cmd.log(response)
        cmd.callback.invoke(response)
    }

    override fun getAllApps(cmd: APP_LOCK.CMD_GET_ALL_APPS) {
        val appLockManager = AppLockManager.getInstance()
        val response = EvroVioResponse.Success(appLockManager.allApps)
        cmd.log(response)
        cmd.callback.invoke(response)
    }

    /**
     * Success is reported unconditionally once lockApp returns. Any failure shows up only as an
     * exception thrown out of this method.
     */
    override fun lockApp(cmd: APP_LOCK.CMD_LOCK_APP) {
        val appLockManager = AppLockManager.getInstance()
        appLockManager.lockApp(cmd.packageName)
        val response = EvroVioResponse.Success(Unit)
        cmd.log(response)
        refreshPollingService()
        cmd.callback.invoke(response)
    }

    /**
     * Mirror of lockApp for cmd.packageName, with the same unconditional Success.
     */
    override fun unlockApp(cmd: APP_LOCK.CMD_UNLOCK_APP) {
        val appLockManager = AppLockManager.getInstance()
        appLockManager.unlockApp(cmd.packageName)
        val response = EvroVioResponse.Success(Unit)
        cmd.log(response)
        refreshPollingService()
        cmd.callback.invoke(response)
    }

    /**
     * The lock mode is written through the manager's property setter. getLockMode reads back the
     * same property.
     */
    override fun setLockMode(cmd: APP_LOCK.CMD_SET_LOCK_MODE) {
        val appLockManager = AppLockManager.getInstance()
        appLockManager.lockMode = cmd.lockMode
        val response = EvroVioResponse.Success(Unit)
        cmd.log(response)
        refreshPollingService()
        cmd.callback.invoke(response)
    }

    override fun getLockMode(cmd: APP_LOCK.CMD_GET_LOCK_MODE) {
        val appLockManager = AppLockManager.getInstance()
        val response = EvroVioResponse.Success(appLockManager.lockMode)
        cmd.log(response)
        cmd.callback.invoke(response)
    }

    /**
     * The result is not checked. Success(Unit) follows as soon as the setter returns.
     */
    override fun setUseRandomKeyboardStatus(cmd: APP_LOCK.CMD_SET_USE_RANDOM_KEYBOARD_STATUS) {
        val appLockManager = AppLockManager.getInstance()
        appLockManager.setRandomKeyboardEnabled(cmd.enabled)
        val response = EvroVioResponse.Success(Unit)
        cmd.log(response)
        refreshPollingService()
        cmd.callback.invoke(response)
    }

    override fun getUseRandomKeyboardStatus(cmd: APP_LOCK.CMD_GET_USE_RANDOM_KEYBOARD_STATUS) {
        val appLockManager = AppLockManager.getInstance()
        val response = EvroVioResponse.Success(appLockManager.isRandomKeyboardEnabled)
        cmd.log(response)
        cmd.callback.invoke(response)
    }

    /**
     * Changes only the smart Wi-Fi flag. Trusted networks are managed by the handlers further
     * down.
     */
    override fun setSmartWifiStatus(cmd: APP_LOCK.CMD_SET_SMART_WIFI_STATUS) {
        val appLockManager = AppLockManager.getInstance()
        appLockManager.setSmartWifiEnabled(cmd.enabled)
        val response = EvroVioResponse.Success(Unit)
        cmd.log(response)
        refreshPollingService()
        cmd.callback.invoke(response)
    }

    override fun getSmartWifiStatus(cmd: APP_LOCK.CMD_GET_SMART_WIFI_STATUS) {
        val appLockManager = AppLockManager.getInstance()
        val response = EvroVioResponse.Success(appLockManager.isSmartWifiEnabled)
        cmd.log(response)
        cmd.callback.invoke(response)
    }

    /**
     * The answer comes from getSmartUnlockStatus, which returns a full response that is passed
     * through unchanged.
     */
    override fun isCurrentWifiTrusted(cmd: APP_LOCK.CMD_IS_CURRENT_WIFI_TRUSTED) {
        val appLockManager = AppLockManager.getInstance()
        val response = appLockManager.getSmartUnlockStatus()
        cmd.log(response)
        cmd.callback.invoke(response)
    }

    /**
     * setupSmartUnlock decides which network is current and returns its own response, which is
     * logged and forwarded after the restart request.
     */
    override fun addCurrentWifiTrusted(cmd: APP_LOCK.CMD_ADD_CURRENT_WIFI_TRUSTED) {
        val appLockManager = AppLockManager.getInstance()
        val response = appLockManager.setupSmartUnlock()
        cmd.log(response)
        refreshPollingService()
        cmd.callback.invoke(response)
    }

    /**
     * Counterpart of addCurrentWifiTrusted and built the same way, through removeSmartUnlock.
     */
    override fun removeCurrentWifiTrusted(cmd: APP_LOCK.CMD_REMOVE_CURRENT_WIFI_TRUSTED) {
        val appLockManager = AppLockManager.getInstance()
        val response = appLockManager.removeSmartUnlock()
        cmd.log(response)
        refreshPollingService()
        cmd.callback.invoke(response)
    }

    /**
     * The SSID comes back as a complete response from the currentWifiSsid property. This handler
     * also requests a service restart before the callback.
     */
    override fun getCurrentWifiSSID(cmd: APP_LOCK.CMD_GET_CURRENT_WIFI_SSID) {
        val appLockManager = AppLockManager.getInstance()
        val response = appLockManager.currentWifiSsid
        cmd.log(response)
        refreshPollingService()
        cmd.callback.invoke(response)
    }

    /**
     * The trusted entry is picked by the pair of cmd.ssid and cmd.bssid, and Success is reported
     * without checking whether any entry matched.
     */
    override fun removeTrustedWifi(cmd: APP_LOCK.CMD_REMOVE_TRUSTED_WIFI) {
        val appLockManager = AppLockManager.getInstance()
        appLockManager.removeTrustedWifi(cmd.ssid, cmd.bssid)
        val response = EvroVioResponse.Success(Unit)
        cmd.log(response)
        refreshPollingService()
        cmd.callback.invoke(response)
    }

    override fun addTrustedWifi(cmd: APP_LOCK.CMD_ADD_TRUSTED_WIFI) {
        // Copies SSID, BSSID and frequency out of cmd.wifiInfo. The frequency is passed by the
        // named argument frequencyGhz.
        val trustedWifi = TrustedWifi(cmd.wifiInfo.ssid, cmd.wifiInfo.bssid, frequencyGhz = cmd.wifiInfo.frequency)
        val appLockManager = AppLockManager.getInstance()
        appLockManager.addTrustedWifi(trustedWifi)
        val response = EvroVioResponse.Success(Unit)
        cmd.log(response)
        // A Wi-Fi scan is started after the network is added and before the service restart.
        appLockManager.startWifiScan()
        refreshPollingService()
        cmd.callback.invoke(response)
    }

    /**
     * Returns the manager's trusted list as stored. The current connection plays no part in it.
     */
    override fun getTrustedWifis(cmd: APP_LOCK.CMD_GET_TRUSTED_WIFIS) {
        val appLockManager = AppLockManager.getInstance()
        val response = EvroVioResponse.Success(appLockManager.trustedWifis)
        cmd.log(response)
        cmd.callback.invoke(response)
    }

    override fun getSmartBluetoothStatus(cmd: APP_LOCK.CMD_GET_SMART_BLUETOOTH_STATUS) {
        val appLockManager = AppLockManager.getInstance()
        // Each Bluetooth handler starts with this check. It answers with
        // Feature(BluetoothHardwareNotAvailable) and returns before it reads or changes any
        // setting.
        if (!appLockManager.isTrustedDeviceSupported) {
            val response =
                EvroVioResponse.Error<AppLockError>(EvroVioResponseError.Feature(BluetoothHardwareNotAvailable))
            cmd.log(response)
            cmd.callback.invoke(response)
            return
        }
        val response = EvroVioResponse.Success(appLockManager.isSmartBluetoothEnabled)
        cmd.log(response)
        cmd.callback.invoke(response)
    }

    /**
     * The setting is written only after the hardware check passes, so the restart request and
     * Success happen only on that path.
     */
    override fun setSmartBluetoothStatus(cmd: APP_LOCK.CMD_SET_SMART_BLUETOOTH_STATUS) {
        val appLockManager = AppLockManager.getInstance()
        if (!appLockManager.isTrustedDeviceSupported) {
            val response =
                EvroVioResponse.Error<AppLockError>(EvroVioResponseError.Feature(BluetoothHardwareNotAvailable))
            cmd.log(response)
            cmd.callback.invoke(response)
            return
        }
        appLockManager.setSmartBluetoothEnabled(cmd.enabled)
        val response = EvroVioResponse.Success(Unit)
        cmd.log(response)
        refreshPollingService()
        cmd.callback.invoke(response)
    }

    /**
     * The Bluetooth permission is checked below through missingPermissions, a check the lint rule
     * does not see, hence the suppression.
     */
    @SuppressLint("MissingPermission")
    override fun getBluetoothDevices(cmd: APP_LOCK.CMD_GET_BLUETOOTH_DEVICES) {
        val appLockManager = AppLockManager.getInstance()
        if (!appLockManager.isTrustedDeviceSupported) {
            val response =
                EvroVioResponse.Error<AppLockError>(EvroVioResponseError.Feature(BluetoothHardwareNotAvailable))
            cmd.log(response)
            cmd.callback.invoke(response)
            return
        }
        // The checks run in a fixed order: hardware, then adapter state, then permission. Example:
        // hardware present, Bluetooth off and permission missing gives
        // BluetoothServiceNotAvailable, because the second check returns first.
        if (!appLockManager.isBluetoothEnabled) {
            val response =
                EvroVioResponse.Error<AppLockError>(EvroVioResponseError.Feature(BluetoothServiceNotAvailable))
            cmd.log(response)
            cmd.callback.invoke(response)
            return
        }
        // Reached only with supported hardware and Bluetooth switched on. A missing BLUETOOTH
        // permission gives its own error before the device list is read.
        if (appLockManager.missingPermissions.contains(AppLockPermission.BLUETOOTH)) {
            val response =
                EvroVioResponse.Error<AppLockError>(EvroVioResponseError.Feature(MissingBluetoothPermission))
            cmd.log(response)
            cmd.callback.invoke(response)
            return
        }
        val response = EvroVioResponse.Success(appLockManager.bluetoothDevices)
        cmd.log(response)
        cmd.callback.invoke(response)
    }

    /**
     * Only the hardware check guards this handler. Bluetooth state and permission are not checked,
     * and no service restart follows.
     */
    override fun addTrustedBluetoothDevice(cmd: APP_LOCK.CMD_ADD_TRUSTED_BLUETOOTH_DEVICE) {
        val appLockManager = AppLockManager.getInstance()
        if (!appLockManager.isTrustedDeviceSupported) {
            val response =
                EvroVioResponse.Error<AppLockError>(EvroVioResponseError.Feature(BluetoothHardwareNotAvailable))
            cmd.log(response)
            cmd.callback.invoke(response)
            return
        }
        appLockManager.addTrustedDevice(cmd.device)
        val response = EvroVioResponse.Success(Unit)
        cmd.log(response)
        cmd.callback.invoke(response)
    }

    /**
     * Same guard as adding a device. cmd.device is passed to removeTrustedDevice and Success is
     * reported without checking the outcome.
     */
    override fun removeTrustedBluetoothDevice(cmd: APP_LOCK.CMD_REMOVE_TRUSTED_BLUETOOTH_DEVICE) {
        val appLockManager = AppLockManager.getInstance()
        if (!appLockManager.isTrustedDeviceSupported) {
            val response =
                EvroVioResponse.Error<AppLockError>(EvroVioResponseError.Feature(BluetoothHardwareNotAvailable))
            cmd.log(response)
            cmd.callback.invoke(response)
            return
        }
        appLockManager.removeTrustedDevice(cmd.device)
        val response = EvroVioResponse.Success(Unit)
        cmd.log(response)
        cmd.callback.invoke(response)
    }

    /**
     * An already ignored optimisation is answered with the AlreadyIgnoring error and no request is
     * made. Otherwise Success only means requestBatteryOptimization returned; the setting is not
     * read again afterwards.
     */
    override fun requestIgnoreBatteryOptimizations(cmd: APP_LOCK.CMD_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) {
        val appContext = EvroVioProvider.context
        val appLockManager = AppLockManager.getInstance()
        if (appLockManager.isBatteryOptimizationIgnored(appContext)) {
            val response = EvroVioResponse.Error<AppLockError>(
                EvroVioResponseError.Feature(
                    AlreadyIgnoring
                )
            )
            cmd.log(response)
            cmd.callback.invoke(response)
            return
        }
        appLockManager.requestBatteryOptimization(appContext)
        val response = EvroVioResponse.Success(Unit)
        cmd.log(response)
        cmd.callback.invoke(response)
    }

    /**
     * Snapshot of app-lock state for reporting. refreshState fills the inherited permissionStates
     * and configurationSettings and the three sets below, and toJson serialises the sets. toJson
     * shows whatever the last refreshState stored.
     */
    class AppLockState : ModuleState("AppLock", "6.0.2") {

        /**
         * These are sets, so entries that are equal to each other are kept once.
         */
        private val lockedApplications = mutableSetOf<AppDetails>()
        private val trustedWifiConnections = mutableSetOf<TrustedWifi>()
        private val trustedBluetoothDevices = mutableSetOf<BluetoothDevice>()

        override fun refreshState() {
            val manager = AppLockManager.getInstance()
            val missingPermissions = manager.missingPermissions
            // a permission counts as granted when it is not reported as missing
            for (permission in AppLockPermission.entries) {
                permissionStates[permission] = !missingPermissions.contains(permission)
            }
            val settings = configurationSettings
            // Without an SPhotoManager instance both photo flags are reported as false and the
            // manager's values are not read.
            if (SPhotoManager.getInstance() != null) {
                settings["is_snap_photo_set"] = ConfigValue.BooleanValue(manager.isPhotoEnabled)
                settings["is_upload_photos_set"] = ConfigValue.BooleanValue(manager.isPhotoUploadEnabled)
            } else {
                settings["is_snap_photo_set"] = ConfigValue.BooleanValue(false)
                settings["is_upload_photos_set"] = ConfigValue.BooleanValue(false)
            }
            settings["is_pin_set"] = ConfigValue.BooleanValue(manager.hasApplicationPin())
            settings["is_biometric_set"] = ConfigValue.BooleanValue(manager.isBiometricsSet)
            // The lock mode is stored by its enum name, so renaming a constant changes the
            // reported string.
            settings["lock_mode"] = ConfigValue.StringValue(manager.lockMode.name)
            settings["is_random_keyboard_set"] = ConfigValue.BooleanValue(manager.isRandomKeyboardEnabled)
            settings["is_smart_wifi_set"] = ConfigValue.BooleanValue(manager.isSmartWifiEnabled)
            settings["is_smart_bluetooth_set"] = ConfigValue.BooleanValue(manager.isSmartBluetoothEnabled)
            // Clearing before adding drops apps that were unlocked since the previous refresh.
            lockedApplications.clear()
            lockedApplications.addAll(manager.allApps.filter { it.locked })
            trustedWifiConnections.clear()
            trustedWifiConnections.addAll(manager.trustedWifis)
            // The Bluetooth set is rebuilt only with supported hardware and the permission
            // granted. Otherwise it keeps its previous contents; for example, after the permission
            // is revoked, the last trusted list is still reported.
            if (manager.isTrustedDeviceSupported && manager.hasBluetoothPermission()) {
                trustedBluetoothDevices.clear()
                trustedBluetoothDevices.addAll(manager.bluetoothDevices.filter { it.isTrusted })
            }
        }

        @Throws(JSONException::class)
        override fun toJson(): JSONObject {
            // Locked apps are reported by package name only.
            val locked = JSONArray()
            for (application in lockedApplications) {
                locked.put(application.packageName)
            }
            val wifis = JSONArray()
            for (trustedWifi in trustedWifiConnections) {
                val jsonWifi = trustedWifi.trustedWifiToJson()
                wifis.put(jsonWifi)
            }
            val devices = JSONArray()
            for (device in trustedBluetoothDevices) {
                val jsonBtDevice = device.bluetoothDeviceToJson()
                devices.put(jsonBtDevice)
            }

            // The base object comes from ModuleState. The three arrays are added only when they
            // are non-empty, so a missing key means an empty collection.
            val json = super.toJson()
            if (locked.length() > 0)
                json.put("locked_applications", locked)
            if (wifis.length() > 0)
                json.put("trusted_wifi_connections", wifis)
            if (devices.length() > 0)
                json.put("trusted_bluetooth_devices", devices)
            return json
        }
    }
}
