package antitheft3

import android.app.Activity
import app.resources.AntimalwareClient
import com.lantavia.antitheft.sdk.commands.ANTITHEFT
import com.lantavia.antitheft.sdk.commands.AntitheftError
import com.lantavia.antitheft.sdk.commands.AntitheftPermission
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.PhotoDetails

/**
 * Antitheft client, used to interact with the internal AntiTheft module.
 * Every command is dispatched through the [AntimalwareClient].
 */
object AntitheftClient {
    /**
     * Asynchronously starts the alert sound on the device.
     *
     * @param onResult The callback that will receive the information as an [EvroVioResponse],
     * in the [EvroVioResponse.Success] of which is delivered the result of the action.
     */
    fun startAlertSound(onResult: (EvroVioResponse<Unit, out AntitheftError>) -> Unit) {
        // Every method in this object has the same two steps: build the command around a lambda
        // that only forwards the response to onResult, then dispatch it. Nothing else here calls
        // onResult, so dropping the sendCommand call would leave the caller without a reply.
        val evrovioResult = ANTITHEFT.CMD_START_ALERT_SOUND { evrovio ->
            onResult(evrovio)
        }
        // Apart from the null-activity case in enableDeviceAdmin, onResult is never called
        // directly; replies reach the caller only through the command passed here.
        AntimalwareClient.execute(evrovioResult)
    }

    /**
     * Asynchronously stops the alert sound on the device.
     *
     * @param onResult The callback that will receive the information as an [EvroVioResponse],
     * in the [EvroVioResponse.Success] of which is delivered the result of the action.
     */
    fun stopAlertSound(onResult: (EvroVioResponse<Unit, out AntitheftError>) -> Unit) {
        val evrovioResult = ANTITHEFT.CMD_STOP_ALERT_SOUND { evrovio ->
            onResult(evrovio)
        }
        AntimalwareClient.execute(evrovioResult)
    }

    /**
     * Asynchronously enable the device admin.
     *
     * @param activity The [Activity] used to request the Device Admin permissions.
     * When null, [onResult] receives an [EvroVioResponse.Error] right away.
     * @param onResult The callback that will receive the information as an [EvroVioResponse],
     * in the [EvroVioResponse.Success] of which is delivered the result of the action.
     */
    @Suppress("UNCHECKED_CAST")
    fun enableDeviceAdmin(activity: Activity?, onResult: (EvroVioResponse<Unit, out AntitheftError>) -> Unit) {
        // `also` returns the activity itself, so the elvis branch runs only when activity is null,
        // never because of what the block evaluates to. Switching to `let` would make the fallback
        // depend on the block's last value. On the null path onResult is called synchronously,
        // before this method returns, with InvalidConfiguration.Context, and no command is sent.
        activity?.also {
            // This is the only command here built with an Activity, which is the one used to
            // request the Device Admin permission.
            val evrovioResult = ANTITHEFT.CMD_ENABLE_DEVICE_ADMIN(it) { evrovio ->
                onResult(evrovio)
            }
            // Reached only with a non-null activity, so a null activity never produces a
            // dispatched command.
            AntimalwareClient.execute(evrovioResult)
        } ?: onResult(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context as EvroVioResponseError<AntitheftError>))
    }

    /**
     * Asynchronously disable the device admin.
     *
     * @param onResult The callback that will receive the information as an [EvroVioResponse],
     * in the [EvroVioResponse.Success] of which is delivered the result of the action.
     */
    fun disableDeviceAdmin(onResult: (EvroVioResponse<Unit, out AntitheftError>) -> Unit) {
        val evrovioResult = ANTITHEFT.CMD_DISABLE_DEVICE_ADMIN { evrovio ->
            onResult(evrovio)
        }
        AntimalwareClient.execute(evrovioResult)
    }

    /**
     * Asynchronously verifies and notifies if the module
     * still needs any permissions in order to function properly.
     *
     * @param onResult The callback that will receive the information as an [EvroVioResponse],
     * in the [EvroVioResponse.Success] of which is delivered the result of the action.
     */
    fun needPermissions(onResult: (EvroVioResponse<Boolean, out AntitheftError>) -> Unit) {
        val evrovioResult = ANTITHEFT.CMD_NEED_PERMISSIONS { evrovio ->
            onResult(evrovio)
        }
        AntimalwareClient.execute(evrovioResult)
    }

    /**
     * Asynchronously returns the missing permissions.
     *
     * @param onResult The callback that will receive the information as an [EvroVioResponse],
     * in the [EvroVioResponse.Success] of which is delivered the result of the action.
     */
    fun getMissingPermissions(onResult: (EvroVioResponse<List<AntitheftPermission>, out AntitheftError>) -> Unit) {
        val evrovioResult = ANTITHEFT.CMD_GET_MISSING_PERMISSIONS { evrovio ->
            onResult(evrovio)
        }
        AntimalwareClient.execute(evrovioResult)
    }

    /**
     * Asynchronously get the list of saved photos.
     *
     * @param onResult The callback that will receive the information as an [EvroVioResponse],
     * in the [EvroVioResponse.Success] of which is delivered the result of the action.
     */
    fun getAllSavedPhotos(onResult: (EvroVioResponse<List<PhotoDetails>, out AntitheftError>) -> Unit) {
        val evrovioResult = ANTITHEFT.CMD_GET_ALL_SAVED_PHOTOS { evrovio ->
            onResult(evrovio)
        }
        AntimalwareClient.execute(evrovioResult)
    }

    /**
     * Asynchronously deletes a saved photo by its unique name.
     *
     * @param fileName The unique name of the photo file used to delete the specific photo.
     * @param onResult The callback that will receive the information as an [EvroVioResponse],
     * in the [EvroVioResponse.Success] of which is delivered the result of the action.
     */
    fun deleteSavedPhoto(fileName: String, onResult: (EvroVioResponse<Unit, out AntitheftError>) -> Unit) {
        // fileName is passed on unchecked, so handling of an empty or unknown name is left to the
        // command.
        val evrovioResult = ANTITHEFT.CMD_DELETE_SAVED_PHOTO(fileName) { evrovio ->
            onResult(evrovio)
        }
        AntimalwareClient.execute(evrovioResult)
    }

    /**
     * Asynchronously sets the name of the custom alert sound file.
     *
     * @param assetsFileName The name of the sound file, located in the Assets folder.
     * @param onResult The callback that will receive the information as an [EvroVioResponse],
     * in the [EvroVioResponse.Success] of which is delivered the result of the action.
     */
    fun setScreamSoundFileName(assetsFileName: String, onResult: (EvroVioResponse<Unit, out AntitheftError>) -> Unit) {
        // assetsFileName is passed on unchecked; nothing here confirms the file exists in the
        // assets folder.
        val evrovioResult = ANTITHEFT.CMD_SET_SCREAM_SOUND_FILE_NAME(assetsFileName) { evrovio ->
            onResult(evrovio)
        }
        AntimalwareClient.execute(evrovioResult)
    }

    /**
     * Asynchronously set the snap photo status.
     *
     * @param enabled Whether the feature is enabled.
     * @param onResult The callback that will receive the information as an [EvroVioResponse],
     * in the [EvroVioResponse.Success] of which is delivered the result of the action.
     */
    fun setSnapPhotoStatus(enabled: Boolean, onResult: (EvroVioResponse<Unit, out AntitheftError>) -> Unit) {
        // The flag is forwarded as is, so disabling sends a command just like enabling does.
        val evrovioResult = ANTITHEFT.CMD_SET_SNAP_PHOTO_STATUS(enabled) { evrovio ->
            onResult(evrovio)
        }
        AntimalwareClient.execute(evrovioResult)
    }

    /**
     * Asynchronously get the snap photo status.
     *
     * @param onResult The callback that will receive the information as an [EvroVioResponse],
     * in the [EvroVioResponse.Success] of which is delivered the result of the action.
     */
    fun getSnapPhotoStatus(onResult: (EvroVioResponse<Boolean, out AntitheftError>) -> Unit) {
        val evrovioResult = ANTITHEFT.CMD_GET_SNAP_PHOTO_STATUS { evrovio ->
            onResult(evrovio)
        }
        AntimalwareClient.execute(evrovioResult)
    }

    /**
     * Asynchronously set the upload photo status.
     *
     * @param enabled Whether the feature is enabled.
     * @param onResult The callback that will receive the information as an [EvroVioResponse],
     * in the [EvroVioResponse.Success] of which is delivered the result of the action.
     */
    fun setUploadPhotosStatus(enabled: Boolean, onResult: (EvroVioResponse<Unit, out AntitheftError>) -> Unit) {
        val evrovioResult = ANTITHEFT.CMD_SET_UPLOAD_PHOTOS_STATUS(enabled) { evrovio ->
            onResult(evrovio)
        }
        AntimalwareClient.execute(evrovioResult)
    }

    /**
     * Asynchronously get the upload photo status.
     *
     * @param onResult The callback that will receive the information as an [EvroVioResponse],
     * in the [EvroVioResponse.Success] of which is delivered the result of the action.
     */
    fun getUploadPhotosStatus(onResult: (EvroVioResponse<Boolean, out AntitheftError>) -> Unit) {
        val evrovioResult = ANTITHEFT.CMD_GET_UPLOAD_PHOTOS_STATUS { evrovio ->
            onResult(evrovio)
        }
        AntimalwareClient.execute(evrovioResult)
    }

    /**
     * Asynchronously saves the Wipe state.
     *
     * @param enabled Whether the feature is enabled.
     * @param onResult The callback that will receive the information as an [EvroVioResponse],
     * in the [EvroVioResponse.Success] of which is delivered the result of the action.
     */
    fun saveWipeState(enabled: Boolean, onResult: (EvroVioResponse<Unit, out AntitheftError>) -> Unit) {
        val evrovioResult = ANTITHEFT.CMD_SAVE_WIPE_STATE(enabled) { evrovio ->
            onResult(evrovio)
        }
        AntimalwareClient.execute(evrovioResult)
    }

    /**
     * Asynchronously checks if Wipe feature is enabled.
     *
     * @param onResult The callback that will receive the information as an [EvroVioResponse],
     * in the [EvroVioResponse.Success] of which is delivered the result of the action.
     */
    fun isWipeEnabled(onResult: (EvroVioResponse<Boolean, out AntitheftError>) -> Unit) {
        val evrovioResult = ANTITHEFT.CMD_IS_WIPE_ENABLED { evrovio ->
            onResult(evrovio)
        }
        AntimalwareClient.execute(evrovioResult)
    }

    /**
     * Asynchronously saves the Lock state.
     *
     * @param enabled Whether the feature is enabled.
     * @param onResult The callback that will receive the information as an [EvroVioResponse],
     * in the [EvroVioResponse.Success] of which is delivered the result of the action.
     */
    fun saveLockState(enabled: Boolean, onResult: (EvroVioResponse<Unit, out AntitheftError>) -> Unit) {
        val evrovioResult = ANTITHEFT.CMD_SAVE_LOCK_STATE(enabled) { evrovio ->
            onResult(evrovio)
        }
        AntimalwareClient.execute(evrovioResult)
    }

    /**
     * Asynchronously checks if Lock feature is enabled.
     *
     * @param onResult The callback that will receive the information as an [EvroVioResponse],
     * in the [EvroVioResponse.Success] of which is delivered the result of the action.
     */
    fun isLockEnabled(onResult: (EvroVioResponse<Boolean, out AntitheftError>) -> Unit) {
        val evrovioResult = ANTITHEFT.CMD_IS_LOCK_ENABLED { evrovio ->
            onResult(evrovio)
        }
        AntimalwareClient.execute(evrovioResult)
    }

    /**
     * Asynchronously saves the Locate state.
     *
     * @param enabled Whether the feature is enabled.
     * @param onResult The callback that will receive the information as an [EvroVioResponse],
     * in the [EvroVioResponse.Success] of which is delivered the result of the action.
     */
    fun saveLocateState(enabled: Boolean, onResult: (EvroVioResponse<Unit, out AntitheftError>) -> Unit) {
        val evrovioResult = ANTITHEFT.CMD_SAVE_LOCATE_STATE(enabled) { evrovio ->
            onResult(evrovio)
        }
        AntimalwareClient.execute(evrovioResult)
    }

    /**
     * Asynchronously checks if Locate feature is enabled.
     *
     * @param onResult The callback that will receive the information as an [EvroVioResponse],
     * in the [EvroVioResponse.Success] of which is delivered the result of the action.
     */
    fun isLocateEnabled(onResult: (EvroVioResponse<Boolean, out AntitheftError>) -> Unit) {
        val evrovioResult = ANTITHEFT.CMD_IS_LOCATE_ENABLED { evrovio ->
            onResult(evrovio)
        }
        AntimalwareClient.execute(evrovioResult)
    }

    /**
     * Asynchronously checks if Location is enabled.
     *
     * @param onResult The callback that will receive the information as an [EvroVioResponse],
     * in the [EvroVioResponse.Success] of which is delivered the result of the action.
     */
    fun isLocationEnabled(onResult: (EvroVioResponse<Boolean, out AntitheftError>) -> Unit) {
        val evrovioResult = ANTITHEFT.CMD_IS_LOCATION_ENABLED { evrovio ->
            onResult(evrovio)
        }
        AntimalwareClient.execute(evrovioResult)
    }

    /**
     * Asynchronously checks if Lock Screen is set.
     *
     * @param onResult The callback that will receive the information as an [EvroVioResponse],
     * in the [EvroVioResponse.Success] of which is delivered the result of the action.
     */
    fun isDeviceLockScreenSet(onResult: (EvroVioResponse<Boolean, out AntitheftError>) -> Unit) {
        val evrovioResult = ANTITHEFT.CMD_IS_DEVICE_LOCK_SCREEN_SET { evrovio ->
            onResult(evrovio)
        }
        AntimalwareClient.execute(evrovioResult)
    }

    /**
     * Asynchronously checks if the Device Admin permissions are enabled.
     *
     * @param onResult The callback that will receive the information as an [EvroVioResponse],
     * in the [EvroVioResponse.Success] of which is delivered the result of the action.
     */
    fun getDeviceAdminState(onResult: (EvroVioResponse<Boolean, out AntitheftError>) -> Unit) {
        val evrovioResult = ANTITHEFT.CMD_GET_DEVICE_ADMIN_STATE { evrovio ->
            onResult(evrovio)
        }
        AntimalwareClient.execute(evrovioResult)
    }
}
