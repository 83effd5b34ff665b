/*
 * Routes antitheft commands from the host to AntitheftManager and LockManager, and answers each
 * one through the command's own callback. It also ties the module's lifecycle to ModulesManager:
 * registerModulesListener must run first, and onFeaturesUpdated then switches receivers, the daily
 * starter task, the state-change listener and the foreground service on or off whenever the
 * "antitheft" feature flips. The daily task broadcasts a private action, and the starter receiver
 * turns it into another attempt to start the service. That attempt is skipped while location
 * access is missing. Most commands read or write one manager property and reply Success; location,
 * snap-photo and alert-sound commands map failures to AntitheftError values.
 */
package com.lantavia.antitheft.sdk.commands

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import androidx.core.content.ContextCompat
import com.bd.android.shared.location.LocationCallback
import com.bd.android.shared.permission.PermissionUtils
import com.bd.android.shared.scheduler.BDTaskScheduler
import com.bd.android.shared.sphoto.SPhotoManager
import com.lantavia.antitheft.sdk.camera.PhotoTakenReceiver
import com.lantavia.antitheft.sdk.service.AntiTheftService
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.EvroVioSettings
import com.lantavia.evrovio.sdk.core.ModuleState
import com.lantavia.evrovio.sdk.core.ModulesManager
import app.events.EventDispatcher
import app.diagnostics.SdkLogger
import app.antitheft.AntitheftManager
import app.antitheft.LockManager
import antitheft.location.LocationUtils
import app.antitheft.service.ServiceUtils
import crashreport.CrashLogger
import java.util.concurrent.TimeUnit

/**
 * A Kotlin object, so the receivers, the listener field and isModuleInitialized are shared
 * process-wide by every caller.
 */
object CommandsHandlerImpl : CommandsHandler {

    private const val TAG = "AntiTheftCommandsHandler"

    // Restarts the AntiTheft service whenever the periodic starter action is broadcast
    private val foregroundServiceStarterReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // If the context, the intent or its action is null, the broadcast is dropped without
            // logging.
            if (context != null && intent != null && intent.action != null) {
                // Broadcasts with any other action reach this receiver only if they match its
                // filter, and they are ignored here.
                if (intent.action == "com.lantavia.antitheft.sdk.FOREGROUND_SERVICE_STARTER") {
                    SdkLogger.verboseWithTag(
                        TAG,
                        "Received action: com.lantavia.antitheft.sdk.FOREGROUND_SERVICE_STARTER"
                    )
                    startAntiTheftService()
                }
            }
        }
    }

    /**
     * Registered only in registerOrUnregisterReceivers(true), and unregistered both on disable and
     * in dispose.
     */
    private val photoTakenReceiver = PhotoTakenReceiver()

    /**
     * Holds the single listener that forwards manager state changes to EventDispatcher. A null
     * value means none is registered, and registerOnStateChangeEvent relies on that to avoid
     * adding a second one.
     */
    var mAntitheftStateChangeListener: AntitheftManager.StateListener? = null

    /**
     * Only registerModulesListener sets this, and only after it has both registered the listener
     * and initialized the manager.
     */
    var isModuleInitialized = false
        private set

    /**
     * Registered with ModulesManager by registerModulesListener; its callbacks drive teardown,
     * context resets, feature switching and push re-registration.
     */
    private val mModulesListener = object : ModulesManager.ModuleListener {
        // Tears down in this order: photo receiver, starter receiver and periodic starter task,
        // then the manager (only if it was initialized), then the foreground service.
        override fun dispose() {
            photoTakenReceiver.unregister()
            unregisterForegroundServiceStarterReceiver()
            cancelPeriodicForegroundServiceStarterTask()

            if (AntitheftManager.isInitialized()) {
                AntitheftManager.dispose(false)
            }

            stopAntiTheftService()
        }

        override fun eventReceived(data: Any) {
            SdkLogger.debugWithTag(TAG, "[AT-SDK] Received event: $data")

            when (data) {
                is ModulesManager.ModulesEvent.SwitchContextComplete -> {
                    SdkLogger.debugWithTag(TAG, "[AT-SDK] Will clear AT Settings!")
                    AntitheftManager.getInstance().resetAlarm()
                }
                else -> {
                    SdkLogger.debugWithTag(TAG, "[AT-SDK] Event is ignored!")
                }
            }
        }

        // Returns the same antiTheftState instance on each call, so callers see the values from
        // its latest refreshState.
        override fun getModuleState(): ModuleState {
            return antiTheftState
        }

        // Acts only when the presence of "antitheft" differs from the persisted flag. For example,
        // with the flag false and features {"antitheft"}, it registers receivers, stores true,
        // restarts setup and starts the service; a second identical call finds true == true and
        // does nothing.
        override fun onFeaturesUpdated(features: Set<String>) {
            val featureState = features.contains("antitheft")
            if (featureState != EvroVioSettings.antitheftState) {
                // Runs for both directions of a change, so the receivers always follow the new
                // value before it is persisted.
                registerOrUnregisterReceivers(featureState)

                EvroVioSettings.antitheftState = featureState

                // Async setup is restarted on enable and on disable alike, after the new flag has
                // been stored.
                AntitheftManager.getInstance().startAsyncSetup()

                if (featureState) {
                    startAntiTheftService()
                } else {
                    stopAntiTheftService()
                }
            }
        }

        // Re-registers the commands receiver under the new app id; the enable path in
        // registerOrUnregisterReceivers uses the id current at that time.
        override fun onPushAuthoritiesChanged(newAppId: String) {
            AntitheftManager.registerAtCommandsReceiver(newAppId)
        }

    }

    /**
     * Cancels by the same action string that is used to schedule the task and to filter the
     * receiver, so all three must stay identical.
     */
    private fun cancelPeriodicForegroundServiceStarterTask() {
        BDTaskScheduler.getInstance(EvroVioProvider.context)
            .cancelPeriodicTask("com.lantavia.antitheft.sdk.FOREGROUND_SERVICE_STARTER")
    }

    /**
     * RECEIVER_NOT_EXPORTED keeps other apps from delivering this action. A failure is logged and
     * reported but not rethrown, so the rest of the enable sequence still runs.
     */
    private fun registerForegroundServiceStarterReceiver() {
        try {
            val filter = IntentFilter("com.lantavia.antitheft.sdk.FOREGROUND_SERVICE_STARTER")
            ContextCompat.registerReceiver(
                EvroVioProvider.context,
                foregroundServiceStarterReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
            SdkLogger.verboseWithTag(TAG, "Registered foregroundServiceStarterReceiver")
        } catch (e: Exception) {
            SdkLogger.errorWithTag(TAG, "Failed to register foregroundServiceStarterReceiver: ${e.message}")
            CrashLogger.reportCrash(e)
        }
    }

    // Fires the starter action every 24 hours, with a 1 hour flex window
    private fun schedulePeriodicForegroundServiceStarterTask() {
        // The period and flex are passed in seconds: 24 hours gives 86400 and 1 hour gives 3600.
        BDTaskScheduler.getInstance(EvroVioProvider.context).schedulePeriodicTask(
            0, "com.lantavia.antitheft.sdk.FOREGROUND_SERVICE_STARTER", null,
            TimeUnit.HOURS.toSeconds(24), TimeUnit.HOURS.toSeconds(1), false, false
        )
    }

    /**
     * Used by feature enabling, the starter receiver and both missing-permission commands. Every
     * failure is swallowed here, so none of those callers is interrupted.
     */
    private fun startAntiTheftService() {
        try {
            // Without location access it logs a warning and returns, so no service start is
            // attempted and no exception is raised.
            if (!ServiceUtils.hasLocationAccess()) {
                SdkLogger.warnWithTag(
                    TAG,
                    "Not starting AntiTheftService: missing location/notifications permission location services disabled."
                )
                return
            }

            val serviceIntent = Intent(EvroVioProvider.context, AntiTheftService::class.java)
            // On Android 8 and later, startForegroundService obliges the started service to call
            // startForeground promptly.
            ContextCompat.startForegroundService(EvroVioProvider.context, serviceIntent)
        } catch (e: IllegalStateException) {
            SdkLogger.errorWithTag(TAG, "Illegal state exception, failed to start service: ${e.message}")
            CrashLogger.reportCrash(e)
        } catch (e: Exception) {
            SdkLogger.errorWithTag(TAG, "Failed to start service: ${e.message}")
            CrashLogger.reportCrash(e)
        }
    }

    private fun stopAntiTheftService() {
        // Called from dispose and from disable with no check of whether the service runs;
        // stopService on a service that is not running just returns false.
        EvroVioProvider.context.stopService(Intent(EvroVioProvider.context, AntiTheftService::class.java))
    }

    /**
     * Used by disable and by dispose, which can both run for the same receiver.
     */
    private fun unregisterForegroundServiceStarterReceiver() {
        try {
            EvroVioProvider.context.unregisterReceiver(foregroundServiceStarterReceiver)
            SdkLogger.verboseWithTag(TAG, "Unregistered foregroundServiceStarterReceiver")
        } catch (e: IllegalArgumentException) {
            SdkLogger.errorWithTag(TAG, "Receiver not registered: ${e.message}")
        } catch (e: Exception) {
            SdkLogger.errorWithTag(TAG, "Failed to unregister foregroundServiceStarterReceiver: ${e.message}")
            CrashLogger.reportCrash(e)
        }
    }

    /**
     * Reported to ModulesManager through getModuleState. refreshState rebuilds its permission and
     * configuration maps from the manager on each call.
     */
    val antiTheftState = object : ModuleState("Antitheft", "6.0.2") {
        override fun refreshState() {
            val manager = AntitheftManager.getInstance()

            val requiredPermissions = manager.getRequiredPermissions()

            // A permission counts as granted when it is absent from the manager's required list.
            // For example, if only one entry is required, that entry maps to false and every other
            // entry maps to true.
            for (permission in AntitheftPermission.entries) {
                permissionStates[permission] = !requiredPermissions.contains(permission)
            }

            configurationSettings.let {
                // Without an SPhotoManager instance, both photo flags are reported false whatever
                // the manager has stored.
                if (SPhotoManager.getInstance() != null) {

                    it["is_snap_photo_set"] = ConfigValue.BooleanValue(manager.isPhotoEnabled)
                    it["is_upload_photos_set"] = ConfigValue.BooleanValue(manager.isPhotoUploadEnabled)

                } else {
                    it["is_snap_photo_set"] = ConfigValue.BooleanValue(false)
                    it["is_upload_photos_set"] = ConfigValue.BooleanValue(false)
                }

                // These keys read the same manager properties as the remote lock, locate and wipe
                // status commands below.
                it["is_remote_lock_set"] = ConfigValue.BooleanValue(manager.isDeviceBlocked)
                it["is_remote_locate_set"] = ConfigValue.BooleanValue(manager.isCompatible)
                it["is_remote_wipe_set"] = ConfigValue.BooleanValue(manager.isRegistered)
            }
        }
    }

    /**
     * Call this before issuing commands. If either call throws, isModuleInitialized stays false.
     */
    fun registerModulesListener() {
        ModulesManager.registerListener(mModulesListener)
        AntitheftManager.initialize()

        isModuleInitialized = true
    }

    /**
     * Idempotent: while a listener is held, further calls add nothing.
     */
    fun registerOnStateChangeEvent() {
        if (mAntitheftStateChangeListener == null) {
            mAntitheftStateChangeListener = AntitheftManager.StateListener {
                // Each state value from the manager is dispatched as an EVT_ON_STATE_CHANGE event.
                EventDispatcher.dispatch(ANTITHEFT.EVT_ON_STATE_CHANGE(it))
            }

            AntitheftManager.getInstance().addListener(mAntitheftStateChangeListener)
        }
    }

    /**
     * Does nothing when no listener is held. It clears the field so that a later register creates
     * and adds a fresh listener.
     */
    fun unregisterOnStateChangeEvent() {
        mAntitheftStateChangeListener?.also {
            AntitheftManager.getInstance().removeListener(it)
            mAntitheftStateChangeListener = null
        }
    }

    /**
     * Also called from onFeaturesUpdated only when the flag changes. The false branch undoes each
     * step of the true branch.
     */
    fun registerOrUnregisterReceivers(state: Boolean) {
        val manager = AntitheftManager.getInstance()

        if (state) {
            // The photo manager is initialized here on enable, before photoTakenReceiver is
            // registered as the last step.
            AntitheftManager.initPhotoManager()

            registerOnStateChangeEvent()
            manager.initPushClient()
            registerForegroundServiceStarterReceiver()
            schedulePeriodicForegroundServiceStarterTask()
            // Uses the app id current at enable time; onPushAuthoritiesChanged later re-registers
            // under a new one.
            AntitheftManager.registerAtCommandsReceiver(EvroVioProvider.appId)
            manager.registerBatteryReceiver()
            photoTakenReceiver.register()
        } else {
            unregisterOnStateChangeEvent()
            manager.clearPushManager()
            unregisterForegroundServiceStarterReceiver()
            cancelPeriodicForegroundServiceStarterTask()
            AntitheftManager.unregisterAtCommandsReceiver()
            manager.unregisterBatteryReceiver()
            photoTakenReceiver.unregister()
        }
    }

    /**
     * Dispatches on the command's subtype. Any ANTITHEFT subtype not listed falls into else, and
     * its callback is never invoked.
     */
    fun sendAntitheftCommand(cmd: ANTITHEFT<*>) {
        when (cmd) {
            is ANTITHEFT.CMD_ENABLE_DEVICE_ADMIN -> sendEnableDeviceAdminCommand(cmd)
            is ANTITHEFT.CMD_DISABLE_DEVICE_ADMIN -> sendDisableDeviceAdminCommand(cmd)
            is ANTITHEFT.CMD_GET_DEVICE_ADMIN_STATE -> sendGetDeviceAdminStateCommand(cmd)
            is ANTITHEFT.CMD_GET_MISSING_PERMISSIONS_OLD -> sendGetMissingPermissionsCommandOld(cmd)
            is ANTITHEFT.CMD_GET_MISSING_PERMISSIONS -> sendGetMissingPermissionsCommand(cmd)
            is ANTITHEFT.CMD_IS_DEVICE_LOCK_SCREEN_SET -> sendIsDeviceLockScreenSetCommand(cmd)
            is ANTITHEFT.CMD_IS_LOCATE_ENABLED -> sendIsLocateEnabledCommand(cmd)
            is ANTITHEFT.CMD_GET_REMOTE_LOCATE_STATUS -> sendGetRemoteLocateStatusCommand(cmd)
            is ANTITHEFT.CMD_IS_LOCATION_ENABLED -> sendIsLocationEnabledCommand(cmd)
            is ANTITHEFT.CMD_GET_CURRENT_LOCATION -> sendGetCurrentLocationCommand(cmd)
            is ANTITHEFT.CMD_IS_LOCK_ENABLED -> sendIsLockEnabledCommand(cmd)
            is ANTITHEFT.CMD_GET_REMOTE_LOCK_STATUS -> sendGetRemoteLockStatusCommand(cmd)
            is ANTITHEFT.CMD_IS_WIPE_ENABLED -> sendIsWipeEnabledCommand(cmd)
            is ANTITHEFT.CMD_GET_REMOTE_WIPE_STATUS -> sendGetRemoteWipeStatusCommand(cmd)
            is ANTITHEFT.CMD_NEED_PERMISSIONS -> sendNeedPermissionsCommand(cmd)
            is ANTITHEFT.CMD_SAVE_LOCATE_STATE -> sendSaveLocateStateCommand(cmd)
            is ANTITHEFT.CMD_SET_REMOTE_LOCATE_STATUS -> sendSetRemoteLocateStatusCommand(cmd)
            is ANTITHEFT.CMD_SAVE_LOCK_STATE -> sendSaveLockStateCommand(cmd)
            is ANTITHEFT.CMD_SET_REMOTE_LOCK_STATUS -> sendSetRemoteLockStatus(cmd)
            is ANTITHEFT.CMD_SAVE_WIPE_STATE -> sendSaveWipeStateCommand(cmd)
            is ANTITHEFT.CMD_SET_REMOTE_WIPE_STATUS -> sendSetRemoteWipeStatusCommand(cmd)
            is ANTITHEFT.CMD_SET_SCREAM_SOUND_FILE_NAME -> sendSetScreamSoundFileNameCommand(cmd)
            is ANTITHEFT.CMD_SET_SNAP_PHOTO_STATUS -> sendSetSnapPhotoStatus(cmd)
            is ANTITHEFT.CMD_GET_SNAP_PHOTO_STATUS -> sendGetSnapPhotoStatus(cmd)
            is ANTITHEFT.CMD_SET_UPLOAD_PHOTOS_STATUS -> sendSetUploadPhotoStatus(cmd)
            is ANTITHEFT.CMD_GET_UPLOAD_PHOTOS_STATUS -> sendGetUploadPhotoStatus(cmd)
            is ANTITHEFT.CMD_GET_ALL_SAVED_PHOTOS -> sendGetAllSavedPhotos(cmd)
            is ANTITHEFT.CMD_DELETE_SAVED_PHOTO -> sendDeleteSavedPhoto(cmd)
            is ANTITHEFT.CMD_START_ALERT_SOUND -> sendStartAlertSound(cmd)
            is ANTITHEFT.CMD_STOP_ALERT_SOUND -> sendStopAlertSound(cmd)
            else -> {}
        }
    }

    /**
     * Replies Success without reading any result from the delete.
     */
    override fun sendDeleteSavedPhoto(cmd: ANTITHEFT.CMD_DELETE_SAVED_PHOTO) {
        val callback = cmd.callback

        AntitheftManager.getInstance().deleteSavedPhoto2(cmd.fileName)

        val response = EvroVioResponse.Success(Unit)

        cmd.log(response)
        callback(response)
    }

    /**
     * Disabling device admin here resets the manager's settings and then replies Success.
     */
    override fun sendDisableDeviceAdminCommand(cmd: ANTITHEFT.CMD_DISABLE_DEVICE_ADMIN) {
        val callback = cmd.callback

        AntitheftManager.getInstance().resetSettings()

        val response = EvroVioResponse.Success(Unit)

        cmd.log(response)
        callback(response)
    }

    /**
     * The activity is handed to the manager, and Success is returned at once rather than after any
     * admin flow completes.
     */
    override fun sendEnableDeviceAdminCommand(cmd: ANTITHEFT.CMD_ENABLE_DEVICE_ADMIN) {
        AntitheftManager.getInstance().attachActivity(cmd.activity)

        val callback = cmd.callback
        val response = EvroVioResponse.Success(Unit)

        cmd.log(response)
        callback(response)
    }

    override fun sendGetAllSavedPhotos(cmd: ANTITHEFT.CMD_GET_ALL_SAVED_PHOTOS) {
        val callback = cmd.callback

        val savedPhotos = AntitheftManager.getInstance().savedPhotos
        val response = EvroVioResponse.Success(savedPhotos)

        cmd.log(response)
        callback(response)
    }

    /**
     * Checks the location permission first and then location services; each failure replies with
     * its own error and returns before any fetch.
     */
    override fun sendGetCurrentLocationCommand(cmd: ANTITHEFT.CMD_GET_CURRENT_LOCATION) {
        if (!PermissionUtils.hasLocationPermission(EvroVioProvider.context)) {
            val response = EvroVioResponse.Error(
                EvroVioResponseError.Feature(
                    AntitheftError.MissingLocationPermission
                )
            )

            cmd.log(response)
            cmd.callback.invoke(response)
            return
        }

        if (!PermissionUtils.hasLocationServices(EvroVioProvider.context)) {
            val response = EvroVioResponse.Error(
                EvroVioResponseError.Feature(
                    AntitheftError.MissingLocationCapability
                )
            )

            cmd.log(response)
            cmd.callback.invoke(response)
            return
        }

        // The reply comes later, through whichever LocationCallback method the fetch invokes, and
        // not before this method returns.
        LocationUtils.fetchLocation(
            callback = object : LocationCallback {
                // The error message is not forwarded; the caller receives only
                // UnableToRetrieveCurrentLocation.
                override fun onLocationError(errorMessage: String) {
                    val response = EvroVioResponse.Error(
                        EvroVioResponseError.Feature(
                            AntitheftError.UnableToRetrieveCurrentLocation
                        )
                    )

                    cmd.log(response)
                    cmd.callback.invoke(response)
                }

                override fun onLocationResult(location: Location) {
                    val response = EvroVioResponse.Success(location)

                    cmd.log(response)
                    cmd.callback.invoke(response)
                }
            })
    }

    override fun sendGetDeviceAdminStateCommand(cmd: ANTITHEFT.CMD_GET_DEVICE_ADMIN_STATE) {
        val callback = cmd.callback
        val isDeviceAdmin = AntitheftManager.getInstance().isAdminActive
        val response = EvroVioResponse.Success(isDeviceAdmin)

        cmd.log(response)
        callback(response)
    }

    /**
     * The response is built before the service start is attempted, so the start cannot change the
     * list that is returned.
     */
    override fun sendGetMissingPermissionsCommand(cmd: ANTITHEFT.CMD_GET_MISSING_PERMISSIONS) {
        val callback = cmd.callback

        val missingPermissions = AntitheftManager.getInstance().requiredPermissions
        val response = EvroVioResponse.Success(missingPermissions)

        startAntiTheftService()

        cmd.log(response)
        callback(response)
    }

    /**
     * Replies with the manager's deviceAccounts value and, like the newer command, also attempts a
     * service start.
     */
    override fun sendGetMissingPermissionsCommandOld(cmd: ANTITHEFT.CMD_GET_MISSING_PERMISSIONS_OLD) {
        val callback = cmd.callback

        val missingPermissions = AntitheftManager.getInstance().deviceAccounts
        val response = EvroVioResponse.Success(missingPermissions)

        startAntiTheftService()

        cmd.log(response)
        callback(response)
    }

    /**
     * Returns the same isCompatible value as sendIsLocateEnabledCommand and the
     * is_remote_locate_set config key.
     */
    override fun sendGetRemoteLocateStatusCommand(cmd: ANTITHEFT.CMD_GET_REMOTE_LOCATE_STATUS) {
        val callback = cmd.callback
        val isCompatible = AntitheftManager.getInstance().isCompatible
        val response = EvroVioResponse.Success(isCompatible)

        cmd.log(response)
        callback(response)
    }

    /**
     * Returns the same isDeviceBlocked value as sendIsLockEnabledCommand and the
     * is_remote_lock_set config key.
     */
    override fun sendGetRemoteLockStatusCommand(cmd: ANTITHEFT.CMD_GET_REMOTE_LOCK_STATUS) {
        val callback = cmd.callback
        val isDeviceBlocked = AntitheftManager.getInstance().isDeviceBlocked
        val response = EvroVioResponse.Success(isDeviceBlocked)

        cmd.log(response)
        callback(response)
    }

    /**
     * Returns the same isRegistered value as sendIsWipeEnabledCommand and the is_remote_wipe_set
     * config key.
     */
    override fun sendGetRemoteWipeStatusCommand(cmd: ANTITHEFT.CMD_GET_REMOTE_WIPE_STATUS) {
        val callback = cmd.callback
        val isRegistered = AntitheftManager.getInstance().isRegistered
        val response = EvroVioResponse.Success(isRegistered)

        cmd.log(response)
        callback(response)
    }

    /**
     * Reads the stored setting directly, with no check for SPhotoManager, unlike refreshState.
     */
    override fun sendGetSnapPhotoStatus(cmd: ANTITHEFT.CMD_GET_SNAP_PHOTO_STATUS) {
        val callback = cmd.callback
        val isPhotoEnabled = AntitheftManager.getInstance().isPhotoEnabled
        val response = EvroVioResponse.Success(isPhotoEnabled)

        cmd.log(response)
        callback(response)
    }

    override fun sendGetUploadPhotoStatus(cmd: ANTITHEFT.CMD_GET_UPLOAD_PHOTOS_STATUS) {
        val callback = cmd.callback
        val uploadPhotos = AntitheftManager.getInstance().isPhotoUploadEnabled
        val response = EvroVioResponse.Success(uploadPhotos)

        cmd.log(response)
        callback(response)
    }

    /**
     * Replies with the manager's isDeviceSecure value.
     */
    override fun sendIsDeviceLockScreenSetCommand(cmd: ANTITHEFT.CMD_IS_DEVICE_LOCK_SCREEN_SET) {
        val callback = cmd.callback

        val isDeviceSecure = AntitheftManager.getInstance().isDeviceSecure
        val response = EvroVioResponse.Success(isDeviceSecure)

        cmd.log(response)
        callback(response)
    }

    override fun sendIsLocateEnabledCommand(cmd: ANTITHEFT.CMD_IS_LOCATE_ENABLED) {
        val callback = cmd.callback
        val isCompatible = AntitheftManager.getInstance().isCompatible
        val response = EvroVioResponse.Success(isCompatible)

        cmd.log(response)
        callback(response)
    }

    /**
     * Replies with the manager's isCloudEnabled value.
     */
    override fun sendIsLocationEnabledCommand(cmd: ANTITHEFT.CMD_IS_LOCATION_ENABLED) {
        val callback = cmd.callback
        val isCloudEnabled = AntitheftManager.getInstance().isCloudEnabled
        val response = EvroVioResponse.Success(isCloudEnabled)

        cmd.log(response)
        callback(response)
    }

    override fun sendIsLockEnabledCommand(cmd: ANTITHEFT.CMD_IS_LOCK_ENABLED) {
        val callback = cmd.callback
        val isDeviceBlocked = AntitheftManager.getInstance().isDeviceBlocked
        val response = EvroVioResponse.Success(isDeviceBlocked)

        cmd.log(response)
        callback(response)
    }

    override fun sendIsWipeEnabledCommand(cmd: ANTITHEFT.CMD_IS_WIPE_ENABLED) {
        val callback = cmd.callback
        val isRegistered = AntitheftManager.getInstance().isRegistered
        val response = EvroVioResponse.Success(isRegistered)

        cmd.log(response)
        callback(response)
    }

    /**
     * Replies with the manager's isDeviceRegistered value.
     */
    override fun sendNeedPermissionsCommand(cmd: ANTITHEFT.CMD_NEED_PERMISSIONS) {
        val callback = cmd.callback
        val isDeviceRegistered = AntitheftManager.getInstance().isDeviceRegistered
        val response = EvroVioResponse.Success(isDeviceRegistered)

        cmd.log(response)
        callback(response)
    }

    /**
     * Performs the same setLocateEnabled call as sendSetRemoteLocateStatusCommand.
     */
    override fun sendSaveLocateStateCommand(cmd: ANTITHEFT.CMD_SAVE_LOCATE_STATE) {
        AntitheftManager.getInstance().setLocateEnabled(cmd.enabled)

        val callback = cmd.callback
        val response = EvroVioResponse.Success(Unit)

        cmd.log(response)
        callback(response)
    }

    /**
     * Performs the same setLockEnabled call as sendSetRemoteLockStatus.
     */
    override fun sendSaveLockStateCommand(cmd: ANTITHEFT.CMD_SAVE_LOCK_STATE) {
        AntitheftManager.getInstance().setLockEnabled(cmd.enabled)

        val callback = cmd.callback
        val response = EvroVioResponse.Success(Unit)

        cmd.log(response)
        callback(response)
    }

    /**
     * Performs the same setWipeEnabled call as sendSetRemoteWipeStatusCommand.
     */
    override fun sendSaveWipeStateCommand(cmd: ANTITHEFT.CMD_SAVE_WIPE_STATE) {
        AntitheftManager.getInstance().setWipeEnabled(cmd.enabled)

        val callback = cmd.callback
        val response = EvroVioResponse.Success(Unit)

        cmd.log(response)
        callback(response)
    }

    override fun sendSetRemoteLocateStatusCommand(cmd: ANTITHEFT.CMD_SET_REMOTE_LOCATE_STATUS) {
        AntitheftManager.getInstance().setLocateEnabled(cmd.enabled)

        val callback = cmd.callback
        val response = EvroVioResponse.Success(Unit)

        cmd.log(response)
        callback(response)
    }

    override fun sendSetRemoteLockStatus(cmd: ANTITHEFT.CMD_SET_REMOTE_LOCK_STATUS) {
        AntitheftManager.getInstance().setLockEnabled(cmd.enabled)

        val callback = cmd.callback
        val response = EvroVioResponse.Success(Unit)

        cmd.log(response)
        callback(response)
    }

    override fun sendSetRemoteWipeStatusCommand(cmd: ANTITHEFT.CMD_SET_REMOTE_WIPE_STATUS) {
        AntitheftManager.getInstance().setWipeEnabled(cmd.enabled)

        val callback = cmd.callback
        val response = EvroVioResponse.Success(Unit)

        cmd.log(response)
        callback(response)
    }

    /**
     * The manager receives the asset file name as given, and the reply is Success.
     */
    override fun sendSetScreamSoundFileNameCommand(cmd: ANTITHEFT.CMD_SET_SCREAM_SOUND_FILE_NAME) {
        val callback = cmd.callback

        AntitheftManager.getInstance().setSoundFile(cmd.assetsFileName)
        val response = EvroVioResponse.Success(Unit)

        cmd.log(response)
        callback(response)
    }

    override fun sendSetSnapPhotoStatus(cmd: ANTITHEFT.CMD_SET_SNAP_PHOTO_STATUS) {
        val setPhotoIntValue = AntitheftManager.getInstance().setPhotoEnabled(cmd.enabled)
        // Maps the manager's return code to a response: 2 gives HardwareNotAvailable, 3 gives
        // MissingCameraPermission, and any other value gives Success. For example, enabling
        // without camera permission returns 3, so the error is sent.
        val response = when (setPhotoIntValue) {
            2 -> EvroVioResponse.Error(
                EvroVioResponseError.Feature(
                    AntitheftError.SnapPhotoError.HardwareNotAvailable
                )
            )
            3 -> EvroVioResponse.Error(
                EvroVioResponseError.Feature(
                    AntitheftError.SnapPhotoError.MissingCameraPermission
                )
            )
            else -> EvroVioResponse.Success(Unit)
        }

        val callback = cmd.callback

        cmd.log(response)
        callback(response)
    }

    /**
     * Stores the upload setting and replies Success without any SPhotoManager check.
     */
    override fun sendSetUploadPhotoStatus(cmd: ANTITHEFT.CMD_SET_UPLOAD_PHOTOS_STATUS) {
        AntitheftManager.getInstance().setPhotoUpload(cmd.enabled)

        val callback = cmd.callback
        val response = EvroVioResponse.Success(Unit)

        cmd.log(response)
        callback(response)
    }

    override fun sendStartAlertSound(cmd: ANTITHEFT.CMD_START_ALERT_SOUND) {
        val callback = cmd.callback
        // Replies according to the Boolean that startAlarm returns. Only the success path goes
        // through cmd.log; the error reply is sent directly.
        if (LockManager.getInstance(EvroVioProvider.context).startAlarm()) {
            val response = EvroVioResponse.Success(Unit)

            cmd.log(response)
            callback(response)
        } else callback(
            EvroVioResponse.Error(
                EvroVioResponseError.Feature(
                    AntitheftError.StartAlertSoundError
                )
            )
        )
    }

    override fun sendStopAlertSound(cmd: ANTITHEFT.CMD_STOP_ALERT_SOUND) {
        val callback = cmd.callback
        // Replies according to the Boolean that stopAlarm returns. As with start, only the success
        // reply is logged.
        if (LockManager.getInstance(EvroVioProvider.context).stopAlarm()) {
            val response = EvroVioResponse.Success(Unit)

            cmd.log(response)
            callback(response)
        } else callback(
            EvroVioResponse.Error(
                EvroVioResponseError.Feature(
                    AntitheftError.StopAlertSoundError
                )
            )
        )
    }
}
