/*
 * APP_LOCK is a generic base for app-lock commands, and each nested subclass carries its own
 * inputs plus a callback typed to its success payload. When execute runs, it checks the features
 * list through the Commands base. If that check is false, a NoSubscription server error goes to
 * the callback and nothing is dispatched; otherwise the command object is handed whole to
 * CommandsHandlerImpl.sendAppLockCommand. Errors raised by the base class reach the same callback
 * through sendCallbackError, so callers watch one function for both outcomes.
 */
package com.lantavia.applock.sdk.commands

import android.net.wifi.WifiInfo
import app.diagnostics.SdkLogger
import com.lantavia.evrovio.sdk.core.Commands
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.sdk.core.PhotoDetails
import com.lantavia.evrovio.sdk.core.ServerError

/**
 * T is the success payload type, while the error side is fixed to AppLockError. Each subclass
 * passes its own callback up, so its `callback` property and cmdCallback are the same function
 * instance.
 */
open class APP_LOCK<T>(val cmdCallback: (EvroVioResponse<T, AppLockError>) -> Unit) : Commands() {
    /**
     * The getter builds a new one-element list on every access and holds no state.
     */
    override val features: List<String>
        get() = listOf("applock")

    /**
     * Module readiness is not tracked here; it is delegated entirely to
     * CommandsHandlerImpl.isModuleInitialized.
     */
    override fun isModuleSet(): Boolean = CommandsHandlerImpl.isModuleInitialized()

    /**
     * Errors raised by the Commands base are wrapped as EvroVioResponse.Error and delivered through
     * the same typed callback as results.
     */
    @Suppress("UNCHECKED_CAST")
    override fun sendCallbackError(error: EvroVioResponseError<out EvroVioError>) {
        // Generics are erased at runtime, so this cast never throws here; a mismatched error type
        // would only show up where the callback reads the error.
        cmdCallback(EvroVioResponse.Error(error as EvroVioResponseError<AppLockError>))
    }

    @Suppress("UNCHECKED_CAST")
    override fun execute() {
        // Only an explicit false from hasFeatures takes the error branch, because of the
        // comparison with false; every other result falls to dispatch.
        when {
            hasFeatures() == false -> {
                SdkLogger.loge("AppLock", "No subscription for command: ${this::class.java.name}")
                // ServerError.NoSubscription is not statically typed as an AppLockError response
                // error, so it is cast before being wrapped.
                val error = EvroVioResponse.Error<AppLockError>(
                    EvroVioResponseError.Server(
                        ServerError.NoSubscription
                    ) as EvroVioResponseError<AppLockError>
                )
                // The error is logged before delivery, and sendAppLockCommand is never reached on
                // this branch.
                log(error)
                cmdCallback(error)
            }
            else -> CommandsHandlerImpl.sendAppLockCommand(this)
        }
    }

    /**
     * This is an Events subclass, not an APP_LOCK command, so it has no callback and no execute
     * path here. photoDetails may be null while status and unlockType are always present.
     */
    class EVT_APP_UNLOCK(val packageName: String, val status: Boolean, val photoDetails: PhotoDetails?, val unlockType: UnlockType) : Events()

    /**
     * Each CMD_ subclass follows one pattern: its fields are the inputs, and the type argument
     * equals the callback payload. Setters and actions use Unit, queries use the value they
     * return; for example, CMD_GET_LOCK_MODE delivers a LockMode.
     */
    class CMD_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS(
        val callback: (EvroVioResponse<Unit, AppLockError>) -> Unit
    ) : APP_LOCK<Unit>(callback)

    class CMD_GET_USE_RANDOM_KEYBOARD_STATUS(
        val callback: (EvroVioResponse<Boolean, AppLockError>) -> Unit
    ) : APP_LOCK<Boolean>(callback)

    class CMD_SET_USE_RANDOM_KEYBOARD_STATUS(
        val enabled: Boolean,
        val callback: (EvroVioResponse<Unit, AppLockError>) -> Unit
    ) : APP_LOCK<Unit>(callback)

    class CMD_GET_LOCK_MODE(
        val callback: (EvroVioResponse<LockMode, AppLockError>) -> Unit
    ) : APP_LOCK<LockMode>(callback)

    class CMD_SET_LOCK_MODE(
        val lockMode: LockMode, val callback: (EvroVioResponse<Unit, AppLockError>) -> Unit
    ) : APP_LOCK<Unit>(callback)

    class CMD_GET_UPLOAD_PHOTOS_STATUS(
        val callback: (EvroVioResponse<Boolean, AppLockError>) -> Unit
    ) : APP_LOCK<Boolean>(callback)

    class CMD_SET_UPLOAD_PHOTOS_STATUS(
        val enabled: Boolean,
        val callback: (EvroVioResponse<Unit, AppLockError>) -> Unit
    ) : APP_LOCK<Unit>(callback)

    class CMD_GET_SNAP_PHOTO_STATUS(
        val callback: (EvroVioResponse<Boolean, AppLockError>) -> Unit
    ) : APP_LOCK<Boolean>(callback)

    class CMD_SET_SNAP_PHOTO_STATUS(
        val enabled: Boolean,
        val callback: (EvroVioResponse<Unit, AppLockError>) -> Unit
    ) : APP_LOCK<Unit>(callback)

    class CMD_IS_PIN_SET(
        val callback: (EvroVioResponse<Boolean, AppLockError>) -> Unit
    ) :
        APP_LOCK<Boolean>(callback)

    class CMD_SET_PIN(val pin: String, val callback: (EvroVioResponse<Unit, AppLockError>) -> Unit) :
        APP_LOCK<Unit>(callback)

    class CMD_GET_USE_BIOMETRICS(
        val callback: (EvroVioResponse<Boolean, AppLockError>) -> Unit
    ) : APP_LOCK<Boolean>(callback)

    class CMD_SET_USE_BIOMETRICS(
        val enabled: Boolean,
        val callback: (EvroVioResponse<Unit, AppLockError>) -> Unit
    ) : APP_LOCK<Unit>(
        callback
    )

    /**
     * The payload is a list of AppLockPermission values rather than a single flag.
     */
    class CMD_GET_MISSING_PERMISSIONS(
        val callback: (EvroVioResponse<List<AppLockPermission>, AppLockError>) -> Unit
    ) : APP_LOCK<List<AppLockPermission>>(callback)

    /**
     * The target app is identified only by its package name, and the same holds for
     * CMD_UNLOCK_APP.
     */
    class CMD_LOCK_APP(
        val packageName: String,
        val callback: (EvroVioResponse<Unit, AppLockError>) -> Unit
    ) :
        APP_LOCK<Unit>(callback)

    class CMD_UNLOCK_APP(
        val packageName: String,
        val callback: (EvroVioResponse<Unit, AppLockError>) -> Unit
    ) :
        APP_LOCK<Unit>(callback)

    class CMD_IS_ANY_APP_LOCKED(
        val callback: (EvroVioResponse<Boolean, AppLockError>) -> Unit
    ) : APP_LOCK<Boolean>(callback)

    class CMD_GET_ALL_SAVED_PHOTOS(
        val callback: (EvroVioResponse<List<PhotoDetails>, AppLockError>) -> Unit
    ) : APP_LOCK<List<PhotoDetails>>(callback)

    class CMD_DELETE_SAVED_PHOTO(
        val fileName: String,
        val callback: (EvroVioResponse<Unit, AppLockError>) -> Unit
    ) : APP_LOCK<Unit>(callback)

    /**
     * This is the only command whose payload is a Set, so duplicate AppDetails collapse according
     * to their equality.
     */
    class CMD_GET_ALL_APPS(
        val callback: (EvroVioResponse<Set<AppDetails>, AppLockError>) -> Unit
    ) : APP_LOCK<Set<AppDetails>>(callback)

    /**
     * The add, remove and check commands for the current wifi carry no network argument, unlike
     * CMD_ADD_TRUSTED_WIFI, which takes a WifiInfo.
     */
    class CMD_ADD_CURRENT_WIFI_TRUSTED(
        val callback: (EvroVioResponse<Unit, AppLockError>) -> Unit
    ) : APP_LOCK<Unit>(callback)

    class CMD_REMOVE_CURRENT_WIFI_TRUSTED(
        val callback: (EvroVioResponse<Unit, AppLockError>) -> Unit
    ) : APP_LOCK<Unit>(callback)

    class CMD_IS_CURRENT_WIFI_TRUSTED(
        val callback: (EvroVioResponse<Boolean, AppLockError>) -> Unit
    ) : APP_LOCK<Boolean>(callback)

    class CMD_ADD_TRUSTED_WIFI(
        val wifiInfo: WifiInfo,
        val callback: (EvroVioResponse<Unit, AppLockError>) -> Unit
    ) : APP_LOCK<Unit>(callback)

    /**
     * A trusted network is removed by its bssid and ssid pair, not by a WifiInfo object.
     */
    class CMD_REMOVE_TRUSTED_WIFI(
        val bssid: String,
        val ssid: String,
        val callback: (EvroVioResponse<Unit, AppLockError>) -> Unit
    ) : APP_LOCK<Unit>(callback)

    class CMD_GET_TRUSTED_WIFIS(
        val callback: (EvroVioResponse<List<TrustedWifi>, AppLockError>) -> Unit
    ) :
        APP_LOCK<List<TrustedWifi>>(callback)

    class CMD_GET_BLUETOOTH_DEVICES(
        val callback: (EvroVioResponse<List<BluetoothDevice>, AppLockError>) -> Unit
    ) : APP_LOCK<List<BluetoothDevice>>(callback)

    /**
     * Trust is added and removed by passing the full BluetoothDevice value, unlike the
     * string-keyed wifi removal.
     */
    class CMD_ADD_TRUSTED_BLUETOOTH_DEVICE(
        val device: BluetoothDevice,
        val callback: (EvroVioResponse<Unit, AppLockError>) -> Unit
    ) : APP_LOCK<Unit>(callback)

    class CMD_REMOVE_TRUSTED_BLUETOOTH_DEVICE(
        val device: BluetoothDevice,
        val callback: (EvroVioResponse<Unit, AppLockError>) -> Unit
    ) : APP_LOCK<Unit>(callback)

    class CMD_GET_SMART_WIFI_STATUS(
        val callback: (EvroVioResponse<Boolean, AppLockError>) -> Unit
    ) : APP_LOCK<Boolean>(callback)

    class CMD_SET_SMART_WIFI_STATUS(
        val enabled: Boolean,
        val callback: (EvroVioResponse<Unit, AppLockError>) -> Unit
    ) :
        APP_LOCK<Unit>(callback)

    class CMD_GET_SMART_BLUETOOTH_STATUS(
        val callback: (EvroVioResponse<Boolean, AppLockError>) -> Unit
    ) : APP_LOCK<Boolean>(callback)

    class CMD_SET_SMART_BLUETOOTH_STATUS(
        val enabled: Boolean,
        val callback: (EvroVioResponse<Unit, AppLockError>) -> Unit
    ) :
        APP_LOCK<Unit>(callback)

    class CMD_GET_CURRENT_WIFI_SSID(
        val callback: (EvroVioResponse<String, AppLockError>) -> Unit
    ) :
        APP_LOCK<String>(callback)
}
