/*
 * Defines the antitheft commands as subclasses of one generic base, each holding its arguments and
 * a typed result callback that it passes up as cmdCallback. Calling execute checks features
 * through CommandsHandlerImpl. Without them it reports a NoSubscription server error through the
 * callback and stops. Otherwise it hands the command to sendAntitheftCommand and then starts
 * AntitheftManager's async setup. Errors raised elsewhere reach the same callback through
 * sendCallbackError, and the nested event classes carry data for unlock failures, state changes
 * and alarms.
 */
package com.lantavia.antitheft.sdk.commands

import android.app.Activity
import android.location.Location
import app.antitheft.AntitheftManager
import com.lantavia.evrovio.sdk.core.Commands
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.sdk.core.ModuleState
import com.lantavia.evrovio.sdk.core.PhotoDetails
import com.lantavia.evrovio.sdk.core.ServerError

/**
 * T is the success payload type, and cmdCallback receives both results and errors, so every
 * subclass forwards its own callback here unchanged.
 */
open class ANTITHEFT<T>(val cmdCallback: (EvroVioResponse<T, AntitheftError>) -> Unit) : Commands() {

    /**
     * Each nested command fixes T to the payload its callback expects: Unit for setters and
     * actions, Boolean for status queries, and lists or a Location for data queries. This keeps
     * the callback types matched to cmdCallback without casts.
     */
    class CMD_SET_UPLOAD_PHOTOS_STATUS(
        val enabled: Boolean,
        val callback: (EvroVioResponse<Unit, AntitheftError>) -> Unit
    ) : ANTITHEFT<Unit>(callback)

    class CMD_GET_UPLOAD_PHOTOS_STATUS(val callback: (EvroVioResponse<Boolean, AntitheftError>) -> Unit) :
        ANTITHEFT<Boolean>(callback)

    class CMD_SET_SNAP_PHOTO_STATUS(
        val enabled: Boolean,
        val callback: (EvroVioResponse<Unit, AntitheftError>) -> Unit
    ) : ANTITHEFT<Unit>(callback)

    class CMD_GET_SNAP_PHOTO_STATUS(val callback: (EvroVioResponse<Boolean, AntitheftError>) -> Unit) :
        ANTITHEFT<Boolean>(callback)

    class CMD_DISABLE_DEVICE_ADMIN(val callback: (EvroVioResponse<Unit, AntitheftError>) -> Unit) :
        ANTITHEFT<Unit>(callback)

    /**
     * This is the only command that carries an Activity, and the command object holds that
     * reference for as long as it lives.
     */
    class CMD_ENABLE_DEVICE_ADMIN(
        val activity: Activity,
        val callback: (EvroVioResponse<Unit, AntitheftError>) -> Unit
    ) : ANTITHEFT<Unit>(callback)

    class CMD_GET_DEVICE_ADMIN_STATE(val callback: (EvroVioResponse<Boolean, AntitheftError>) -> Unit) :
        ANTITHEFT<Boolean>(callback)

    class CMD_GET_ALL_SAVED_PHOTOS(val callback: (EvroVioResponse<List<PhotoDetails>, AntitheftError>) -> Unit) :
        ANTITHEFT<List<PhotoDetails>>(callback)

    class CMD_DELETE_SAVED_PHOTO(
        val fileName: String,
        val callback: (EvroVioResponse<Unit, AntitheftError>) -> Unit
    ) : ANTITHEFT<Unit>(callback)

    class CMD_SET_SCREAM_SOUND_FILE_NAME(
        val assetsFileName: String,
        val callback: (EvroVioResponse<Unit, AntitheftError>) -> Unit
    ) : ANTITHEFT<Unit>(callback)

    class CMD_SET_REMOTE_LOCK_STATUS(
        val enabled: Boolean,
        val callback: (EvroVioResponse<Unit, AntitheftError>) -> Unit
    ) : ANTITHEFT<Unit>(callback)

    class CMD_IS_LOCK_ENABLED(val callback: (EvroVioResponse<Boolean, AntitheftError>) -> Unit) :
        ANTITHEFT<Boolean>(callback)

    class CMD_IS_WIPE_ENABLED(val callback: (EvroVioResponse<Boolean, AntitheftError>) -> Unit) :
        ANTITHEFT<Boolean>(callback)

    class CMD_SAVE_WIPE_STATE(
        val enabled: Boolean,
        val callback: (EvroVioResponse<Unit, AntitheftError>) -> Unit
    ) : ANTITHEFT<Unit>(callback)

    class CMD_IS_DEVICE_LOCK_SCREEN_SET(val callback: (EvroVioResponse<Boolean, AntitheftError>) -> Unit) :
        ANTITHEFT<Boolean>(callback)

    class CMD_SET_REMOTE_WIPE_STATUS(
        val enabled: Boolean,
        val callback: (EvroVioResponse<Unit, AntitheftError>) -> Unit
    ) : ANTITHEFT<Unit>(callback)

    class CMD_GET_REMOTE_WIPE_STATUS(val callback: (EvroVioResponse<Boolean, AntitheftError>) -> Unit) :
        ANTITHEFT<Boolean>(callback)

    class CMD_SET_REMOTE_LOCATE_STATUS(
        val enabled: Boolean,
        val callback: (EvroVioResponse<Unit, AntitheftError>) -> Unit
    ) : ANTITHEFT<Unit>(callback)

    class CMD_GET_REMOTE_LOCATE_STATUS(val callback: (EvroVioResponse<Boolean, AntitheftError>) -> Unit) :
        ANTITHEFT<Boolean>(callback)

    class CMD_GET_REMOTE_LOCK_STATUS(val callback: (EvroVioResponse<Boolean, AntitheftError>) -> Unit) :
        ANTITHEFT<Boolean>(callback)

    class CMD_SAVE_LOCATE_STATE(
        val enabled: Boolean,
        val callback: (EvroVioResponse<Unit, AntitheftError>) -> Unit
    ) : ANTITHEFT<Unit>(callback)

    class CMD_IS_LOCATE_ENABLED(val callback: (EvroVioResponse<Boolean, AntitheftError>) -> Unit) :
        ANTITHEFT<Boolean>(callback)

    class CMD_SAVE_LOCK_STATE(
        val enabled: Boolean,
        val callback: (EvroVioResponse<Unit, AntitheftError>) -> Unit
    ) : ANTITHEFT<Unit>(callback)

    class CMD_START_ALERT_SOUND(val callback: (EvroVioResponse<Unit, AntitheftError>) -> Unit) :
        ANTITHEFT<Unit>(callback)

    class CMD_STOP_ALERT_SOUND(val callback: (EvroVioResponse<Unit, AntitheftError>) -> Unit) :
        ANTITHEFT<Unit>(callback)

    class CMD_IS_LOCATION_ENABLED(val callback: (EvroVioResponse<Boolean, AntitheftError>) -> Unit) :
        ANTITHEFT<Boolean>(callback)

    class CMD_GET_CURRENT_LOCATION(val callback: (EvroVioResponse<Location, AntitheftError>) -> Unit) :
        ANTITHEFT<Location>(callback)

    /**
     * This command and CMD_GET_MISSING_PERMISSIONS differ only in payload: this one reports
     * permissions as plain strings, the other as AntitheftPermission values.
     */
    class CMD_GET_MISSING_PERMISSIONS_OLD(val callback: (EvroVioResponse<List<String>, AntitheftError>) -> Unit) :
        ANTITHEFT<List<String>>(callback)

    class CMD_NEED_PERMISSIONS(val callback: (EvroVioResponse<Boolean, AntitheftError>) -> Unit) :
        ANTITHEFT<Boolean>(callback)

    class CMD_GET_MISSING_PERMISSIONS(val callback: (EvroVioResponse<List<AntitheftPermission>, AntitheftError>) -> Unit) :
        ANTITHEFT<List<AntitheftPermission>>(callback)

    /**
     * The feature check runs before anything is sent, so a command without features never reaches
     * the handler and never triggers setup.
     */
    override fun execute() {
        // with(CommandsHandlerImpl) lets hasFeatures, log and sendAntitheftCommand resolve against
        // the handler, while this@ANTITHEFT still names the command itself.
        with(CommandsHandlerImpl) {
            if (!hasFeatures()) {
                // The cast is unchecked because a Server error is not tied to AntitheftError.
                // Generic erasure lets it pass at runtime, so the callback receives a
                // Server(NoSubscription) error under the AntitheftError type.
                @Suppress("UNCHECKED_CAST")
                val e = EvroVioResponse.Error<AntitheftError>(EvroVioResponseError.Server(ServerError.NoSubscription) as EvroVioResponseError<AntitheftError>)
                log(e)
                cmdCallback(e)
                // The early return skips both sendAntitheftCommand and startAsyncSetup.
                return
            }

            // The command is queued before the async setup starts, and both run on every
            // successful execute, not only the first.
            sendAntitheftCommand(this@ANTITHEFT)
            AntitheftManager.getInstance().startAsyncSetup()
        }
    }

    /**
     * A new list with the single key "antitheft" is built on every access.
     */
    override val features: List<String>
        get() = listOf("antitheft")

    /**
     * Reads the handler's current antitheft state on each access rather than caching it, and the
     * result may be null.
     */
    override val moduleState: ModuleState?
        get() = CommandsHandlerImpl.antiTheftState

    override fun isModuleSet() = CommandsHandlerImpl.isModuleInitialized

    /**
     * Wraps the error in EvroVioResponse.Error and routes it to the same callback used for results.
     */
    @Suppress("UNCHECKED_CAST")
    override fun sendCallbackError(error: EvroVioResponseError<out EvroVioError>) =
        cmdCallback(EvroVioResponse.Error(error as EvroVioResponseError<AntitheftError>))


    /**
     * photoDetails defaults to null when the failed unlock comes without a captured photo.
     */
    class EVT_DEVICE_UNLOCK_FAILED(val attempt: Int, val photoDetails: PhotoDetails? = null) : Events()

    class EVT_ON_STATE_CHANGE(val reason: StateChangeReason) : Events()

    /**
     * playSound and message travel independently, so an alarm can arrive with sound but no text.
     */
    class EVT_ALARM_RECEIVED(val playSound: Boolean, val message: String?) : Events()
}
