/*
 * Bridges Flutter method-channel calls to an app-lock command service. resolveMethodCall turns the
 * call's method name into an AppLockMethods value, reads and coerces the call's arguments, and
 * runs the matching service command. It answers through MethodChannel.Result from inside the
 * service callback. Plain values go back unchanged, while lists and sets are turned by Moshi into
 * JSON strings. Map arguments for Wi-Fi and Bluetooth objects go the other way: map to JSONObject
 * to a Moshi-parsed object. Service errors become result.error replies whose code comes from
 * getCode with the shared resolver, and notification settings go to the settings service instead
 * of the command service.
 */
package com.lantavia.evrovio.applock.bridge.repository.commands

import android.net.wifi.WifiInfo
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.lantavia.applock.sdk.commands.AppDetails
import com.lantavia.applock.sdk.commands.BluetoothDevice
import com.lantavia.applock.sdk.commands.LockMode
import com.lantavia.applock.sdk.commands.TrustedWifi
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.AppLockSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.model.error.AppLockErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.AppLockRepository
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.method.commands.AppLockMethods
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.PhotoDetails
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import org.json.JSONObject
import applock.api.AppLockCommands
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Keeps no mutable state of its own, so each call is handled on its own. Calls share only the
 * command service, the settings service, the Moshi instance used both to parse arguments and to
 * serialize results, and the resolver that getCode uses for error codes.
 */
class AppLockRepositoryImpl(
    private val service: AppLockCommands,
    private val settingsService: AppLockSettingsService,
    private val moshi: Moshi,
    private val errorCodeResolver: AppLockErrorCodeResolver
) : AppLockRepository {

    // Reads a map argument, turns it into JSON and parses it as the given type; null when parsing fails.
    private fun <T> extractObjectArgFromMethodCall(call: MethodCall, argKey: String, argTime: Class<T>): T? {
        // Parsing goes from map to JSONObject to JSON text to a Moshi adapter. The adapter Moshi
        // builds for the requested class, not the map itself, decides which keys are read and how
        // they are typed.
        return try {
            // The safe cast checks only that the value is some Map. A missing key, or a value of
            // another type, gives null here without an exception.
            val map = (call.argument<Any>(argKey)) as? Map<String?, Any?>
            // A null map falls back to an empty JSONObject, so the adapter is given "{}" and the
            // method does not return early. Whether that gives an object or throws depends on the
            // adapter for the requested class.
            val jsonRead = map?.let { JSONObject(it) } ?: JSONObject()
            DebugLogger.i("$PLUGIN_TAG extractObjectArgFromMethodCall $argKey", jsonRead.toString())
            // A null returned by fromJson reaches callers the same way as a caught failure. Both
            // end in the caller's "not provided" error reply.
            moshi.adapter(argTime).fromJson(jsonRead.toString())
        } catch (e: Exception) {
            // Any exception thrown while building or parsing the JSON, including Moshi errors for
            // missing or mistyped fields, is logged and turned into null. It does not propagate
            // out of resolveMethodCall.
            DebugLogger.e(PLUGIN_TAG, "extractObjectArgFromMethodCall ${argKey} parse error", e)
            null
        }
    }

    /**
     * Returns false only for method names this repository does not handle. For every handled
     * method it returns true once dispatch is done. The reply to result is sent from the service
     * callback, or directly in the branches that reject an argument or save notification settings.
     */
    override fun resolveMethodCall(call: MethodCall, result: MethodChannel.Result): Boolean {
        val methodToExecute = AppLockMethods.fromString(call.method)
        // Names that fromString maps to NOT_SUPPORTED are turned away here, before any argument is
        // read or any service is called.
        if (methodToExecute == AppLockMethods.NOT_SUPPORTED) {
            return false
        }

        // Enum values with no branch below fall to the else at the end and also return false. A
        // new AppLockMethods value therefore gets no reply from this repository until a branch is
        // added here.
        when (methodToExecute) {
            AppLockMethods.GET_MISSING_PERMISSIONS -> {
                // The reply is sent inside the callback, so result has to be answered there and
                // not after the when block. If the service answers asynchronously, this method has
                // already returned true by then.
                service.getMissingPermissions { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // Only each item's name is kept. For example, two items named A and B
                            // become the list ["A", "B"].
                            val missingPermissions = response.response.map { it.name }
                            // Types.newParameterizedType gives Moshi the full List<String> type,
                            // which it needs because the element type is erased at runtime.
                            val adapter = moshi.adapter<List<String>>(
                                Types.newParameterizedType(
                                    List::class.java,
                                    String::class.java
                                )
                            )
                            val jsonArray = adapter.toJson(missingPermissions)
                            // The Dart side gets a single JSON string such as ["A","B"], not a
                            // list, and has to decode it. An empty result arrives as "[]".
                            result.success(jsonArray)
                        }
                        is EvroVioResponse.Error -> {
                            // The error code comes from getCode with the shared resolver, the
                            // service message is passed through and no details object is sent.
                            // Every service error in this method is answered in this same shape.
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                        }
                    }
                }
            }

            AppLockMethods.IS_PIN_SET -> {
                service.isPinSet { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // The service value is returned unchanged, so its type has to be one
                            // the channel's codec can encode.
                            result.success(response.response)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                        }
                    }
                }
            }

            AppLockMethods.SET_PIN -> {
                // A missing or non-string pin becomes the empty string, and that value is still
                // passed to setPin. It is not rejected here.
                val pin = call.argument<Any>("pin") as? String ?: ""
                service.setPin(pin) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // Setters reply with a constant true on success, not with anything
                            // taken from the service response.
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e(PLUGIN_TAG, "setPin error: ${response.error.message}")
                        }
                    }
                }
            }

            AppLockMethods.GET_SNAP_PHOTO_STATUS -> {
                service.getSnapPhotoStatus { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // Like the other getters, the status value is sent back as the service
                            // produced it, with no conversion.
                            result.success(response.response)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                        }
                    }
                }
            }

            AppLockMethods.SET_SNAP_PHOTO_STATUS -> {
                // Only a real Boolean counts. A missing key, a null, or a value such as the string
                // "true" all become false, so a malformed call turns the snap-photo setting off
                // instead of failing.
                val enabled = call.argument<Any>("enabled") as? Boolean ?: false
                service.setSnapPhotoStatus(enabled) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e(PLUGIN_TAG, "setSnapPhotoStatus error: ${response.error.message}")
                        }
                    }
                }
            }

            AppLockMethods.GET_UPLOAD_PHOTO_STATUS -> {
                // The channel method and the service method differ in singular and plural form;
                // this branch is the only place the two are linked.
                service.getUploadPhotosStatus { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(response.response)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG getUploadPhotoStatus", response.error.message)
                        }
                    }
                }
            }

            AppLockMethods.SET_UPLOAD_PHOTO_STATUS -> {
                // Same coercion as the other toggles: anything other than a Boolean is sent to the
                // service as false.
                val enabled = call.argument<Any>("enabled") as? Boolean ?: false
                service.setUploadPhotosStatus(enabled) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG setUploadPhotoStatus", response.error.message)
                        }
                    }
                }
            }

            AppLockMethods.GET_USE_BIOMETRICS -> {
                service.getUseBiometrics { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // The biometrics flag is sent back unchanged, with no conversion.
                            result.success(response.response)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG getUseBiometrics", response.error.message)
                        }
                    }
                }
            }

            AppLockMethods.SET_USE_BIOMETRICS -> {
                // A missing "enabled" key disables biometrics, because the coerced default is
                // false.
                val enabled = call.argument<Any>("enabled") as? Boolean ?: false
                service.setUseBiometrics(enabled) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG setUseBiometrics", response.error.message)
                        }
                    }
                }
            }

            AppLockMethods.DELETE_SAVED_PHOTO -> {
                // The photo is named by the "fileName" key. When that key is absent, an empty name
                // is still passed to deleteSavedPhoto.
                val photoFileName = call.argument<Any>("fileName") as? String ?: ""
                service.deleteSavedPhoto(photoFileName) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG deleteSavedPhoto", response.error.message)
                        }
                    }
                }
            }

            AppLockMethods.GET_ALL_SAVED_PHOTOS -> {
                service.getAllSavedPhotos { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // PhotoDetails items are serialized by Moshi's adapter for that class,
                            // so the JSON keys follow its property names or annotations.
                            val adapter = moshi.adapter<List<PhotoDetails>>(
                                Types.newParameterizedType(List::class.java, PhotoDetails::class.java)
                            )
                            val jsonArray = adapter.toJson(response.response)
                            // As with the other list results, the Dart side gets a JSON string,
                            // for example "[]" when no photos are saved.
                            result.success(jsonArray)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG getAllSavedPhotos", response.error.message)
                        }
                    }
                }
            }

            AppLockMethods.LOCK_APP -> {
                // A missing package name becomes "" and is still sent to lockApp; how an empty
                // name is treated is left to the service.
                val packageName = call.argument<Any>("packageName") as? String ?: ""
                service.lockApp(packageName) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG lockApp", response.error.message)
                        }
                    }
                }
            }

            AppLockMethods.UNLOCK_APP -> {
                // Reads the same "packageName" key with the same empty-string default as LOCK_APP,
                // so the two calls take the same argument.
                val packageName = call.argument<Any>("packageName") as? String ?: ""
                service.unlockApp(packageName) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG unlockApp", response.error.message)
                        }
                    }
                }
            }

            AppLockMethods.IS_ANY_APP_LOCKED -> {
                service.isAnyAppLocked { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // The answer is passed through as returned, so its type is whatever
                            // isAnyAppLocked yields.
                            result.success(response.response)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG isAnyAppLocked", response.error.message)
                        }
                    }
                }
            }

            AppLockMethods.GET_ALL_APPS -> {
                service.getAllApps { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // The apps come back as a Set, so the adapter is built for
                            // Set<AppDetails>. The JSON array follows the set's iteration order
                            // and has no entries the set treats as equal.
                            val adapter = moshi.adapter<Set<AppDetails>>(
                                Types.newParameterizedType(Set::class.java, AppDetails::class.java)
                            )
                            val jsonArray = adapter.toJson(response.response)
                            result.success(jsonArray)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG getAllApps", response.error.message)
                        }
                    }
                }
            }

            AppLockMethods.SET_LOCK_MODE -> {
                DebugLogger.e("$PLUGIN_TAG setLockMode arguments", call.arguments.toString())
                // The exact constant name is needed. An absent "lockMode" and a string that names
                // no LockMode constant both reach the "-1" reply below.
                val lockMode = call.argument<String>("lockMode")?.let { name -> LockMode.entries.firstOrNull { it.name == name } }
                // Only a resolved constant reaches the service. An unknown or missing name never
                // calls setLockMode.
                if (lockMode != null) {
                    service.setLockMode(lockMode) { response ->
                        when (response) {
                            is EvroVioResponse.Success -> {
                                result.success(true)
                            }

                            is EvroVioResponse.Error -> {
                                result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                                DebugLogger.e("$PLUGIN_TAG setLockMode", response.error.message)
                            }
                        }
                    }
                } else {
                    // A fixed "-1" code, separate from codes produced by getCode, used when no
                    // valid lock mode was given.
                    result.error("-1", "Invalid lock mode argument", null)
                }
            }

            AppLockMethods.GET_LOCK_MODE -> {
                service.getLockMode { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // The constant's name is sent, which is the same form the "lockMode"
                            // argument of SET_LOCK_MODE matches. A value read here can therefore
                            // be written back unchanged.
                            result.success(response.response.name)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG getLockMode", response.error.message)
                        }
                    }
                }
            }

            AppLockMethods.SET_USE_RANDOM_KEYBOARD_STATUS -> {
                val enabled = call.argument<Any>("enabled") as? Boolean ?: false
                // A missing or non-Boolean "enabled" turns the random keyboard off, the same
                // default as the other toggles.
                service.setUseRandomKeyboardStatus(enabled) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG setUseRandomKeyboardStatus", response.error.message)
                        }
                    }
                }
            }

            AppLockMethods.GET_USE_RANDOM_KEYBOARD_STATUS -> {
                service.getUseRandomKeyboardStatus { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // The random-keyboard flag is returned exactly as the service gave it.
                            result.success(response.response)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG getUseRandomKeyboardStatus", response.error.message)
                        }
                    }
                }
            }

            AppLockMethods.SET_SMART_WIFI_STATUS -> {
                val enabled = call.argument<Any>("enabled") as? Boolean ?: false
                // The smart Wi-Fi toggle uses the same false default when "enabled" is missing or
                // not a Boolean.
                service.setSmartWifiStatus(enabled) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG setSmartWifiStatus", response.error.message)
                        }
                    }
                }
            }

            AppLockMethods.GET_SMART_WIFI_STATUS -> {
                service.getSmartWifiStatus { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // The smart Wi-Fi status is passed through with no conversion.
                            result.success(response.response)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG getSmartWifiStatus", response.error.message)
                        }
                    }
                }
            }


            AppLockMethods.IS_CURRENT_WIFI_TRUSTED -> {
                // No arguments are read. Which network counts as current is left wholly to the
                // service.
                service.isCurrentWifiTrusted { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(response.response)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG isCurrentWifiTrusted", response.error.message)
                        }
                    }
                }
            }


            AppLockMethods.ADD_CURRENT_WIFI_TRUSTED -> {
                // The add and remove calls for the current Wi-Fi take no arguments. On success
                // they reply with a constant true rather than any network details.
                service.addCurrentWifiTrusted { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG addCurrentWifiTrusted", response.error.message)
                        }
                    }
                }
            }


            AppLockMethods.REMOVE_CURRENT_WIFI_TRUSTED -> {
                // Mirrors ADD_CURRENT_WIFI_TRUSTED, with the same argument-free call and the same
                // true reply.
                service.removeCurrentWifiTrusted { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG removeCurrentWifiTrusted", response.error.message)
                        }
                    }
                }
            }


            AppLockMethods.GET_CURRENT_WIFI_SSID -> {
                service.getCurrentWifiSsid { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // The SSID is sent as the service returned it, with no trimming or
                            // quote handling here.
                            result.success(response.response)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG getCurrentWifiSsid", response.error.message)
                        }
                    }
                }
            }


            AppLockMethods.ADD_TRUSTED_WIFI -> {
                // The "wifiInfo" map is parsed into WifiInfo through the helper above. A null
                // result covers both a missing argument and a parse failure.
                val wifiInfo = extractObjectArgFromMethodCall(call, "wifiInfo", WifiInfo::class.java)

                if (wifiInfo != null) {
                    service.addTrustedWifi(wifiInfo) { response ->
                        when (response) {
                            is EvroVioResponse.Success -> {
                                result.success(true)
                            }

                            is EvroVioResponse.Error -> {
                                result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                                DebugLogger.e("$PLUGIN_TAG addTrustedWifi", response.error.message)
                            }
                        }
                    }
                } else {
                    // The fixed "wifiNotProvided" code, outside the getCode mapping, tells the
                    // caller that the argument could not be turned into a WifiInfo.
                    result.error("wifiNotProvided", "wifi not provided", null)
                    DebugLogger.e("$PLUGIN_TAG addTrustedWifi", "wifi not provided")
                }
            }


            AppLockMethods.REMOVE_TRUSTED_WIFI -> {
                // Both "ssid" and "bssid" default to the empty string when absent, so a call that
                // gives only one of them still reaches the service.
                val ssid = call.argument<Any>("ssid") as? String ?: ""
                val bssid = call.argument<Any>("bssid") as? String ?: ""
                // The service takes bssid first and ssid second, the reverse of the order in which
                // they are read above.
                service.removeTrustedWifi(bssid, ssid) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG removeTrustedWifi", response.error.message)
                        }
                    }
                }
            }


            AppLockMethods.GET_TRUSTED_WIFIS -> {
                service.getTrustedWifis { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // Trusted networks are returned as one JSON string built by a
                            // List<TrustedWifi> adapter, the same way as the other list results.
                            val adapter = moshi.adapter<List<TrustedWifi>>(
                                Types.newParameterizedType(
                                    List::class.java,
                                    TrustedWifi::class.java
                                )
                            )
                            val jsonArray = adapter.toJson(response.response)
                            result.success(jsonArray)
                            DebugLogger.i("$PLUGIN_TAG getTrustedWifis listJson", adapter.toString())
                        }

                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG getTrustedWifis", response.error.message)
                        }
                    }
                }
            }

            AppLockMethods.SETUP_APP_LOCK_NOTIFICATIONS_SETTINGS -> {
                // The settings argument is handled by the settings service rather than the command
                // service. It is re-encoded as JSON text and saved as a string.
                val map = (call.argument<Any>("settings")) as? Map<String?, Any?>
                val settingsJsonRead = map?.let { JSONObject(it) }
                DebugLogger.i(PLUGIN_TAG, "Settings setupAndroidAppLockNotificationsSettings: $settingsJsonRead")
                // When the argument is missing or not a map, the JSONObject is null and nothing is
                // saved.
                settingsJsonRead?.toString()?.let { settingsService.saveAppLockNotificationsSettings(it) }
                // The reply is true in every case, so a call that saved nothing gets the same
                // answer as one that did.
                result.success(true)
            }

            AppLockMethods.ADD_TRUSTED_BLUETOOTH_DEVICE -> {
                // Adding and removing read the same "device" key through the same helper, so both
                // accept the same map shape for BluetoothDevice.
                val bluetoothDevice =
                    extractObjectArgFromMethodCall(call, "device", BluetoothDevice::class.java)
                if (bluetoothDevice != null) {
                    service.addTrustedBluetoothDevice(bluetoothDevice) { response ->
                        when (response) {
                            is EvroVioResponse.Success -> {
                                result.success(true)
                            }

                            is EvroVioResponse.Error -> {
                                result.error(
                                    response.error.getCode(errorCodeResolver), response.error.message, null
                                )
                                DebugLogger.e(
                                    "$PLUGIN_TAG addTrustedBluetoothDevice", response.error.message
                                )
                            }
                        }
                    }
                } else {
                    // "deviceNotProvided" is the fixed code for a missing or unparsable device.
                    // The remove branch uses it too.
                    result.error("deviceNotProvided", "device not provided", null)
                    DebugLogger.e("$PLUGIN_TAG addTrustedBluetoothDevice", "device not provided")
                }
            }

            AppLockMethods.GET_BLUETOOTH_DEVICES -> {
                service.getBluetoothDevices { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // Bluetooth devices are serialized with a List<BluetoothDevice>
                            // adapter. The reply is a JSON string, with field names taken from
                            // that class's adapter.
                            val adapter = moshi.adapter<List<BluetoothDevice>>(
                                Types.newParameterizedType(
                                    List::class.java,
                                    BluetoothDevice::class.java
                                )
                            )
                            val jsonArray = adapter.toJson(response.response)
                            result.success(jsonArray)
                            DebugLogger.i(
                                "$PLUGIN_TAG getBluetoothDevices listJson",
                                adapter.toString()
                            )
                        }

                        is EvroVioResponse.Error -> {
                            result.error(
                                response.error.getCode(errorCodeResolver), response.error.message, null
                            )
                            DebugLogger.e("$PLUGIN_TAG getBluetoothDevices", response.error.message)
                        }
                    }
                }
            }

            AppLockMethods.GET_SMART_BLUETOOTH_STATUS -> {
                service.getSmartBluetoothStatus { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // The smart Bluetooth status is returned unchanged from the service.
                            result.success(response.response)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG getSmartBluetoothStatus", response.error.message)
                        }
                    }
                }
            }

            AppLockMethods.REMOVE_TRUSTED_BLUETOOTH_DEVICE -> {
                val bluetoothDevice =
                    extractObjectArgFromMethodCall(call, "device", BluetoothDevice::class.java)
                // The service is called only with a parsed device. Any null from the helper goes
                // to the fixed error reply below.
                if (bluetoothDevice != null) {
                    service.removeTrustedBluetoothDevice(bluetoothDevice) { response ->
                        when (response) {
                            is EvroVioResponse.Success -> {
                                result.success(true)
                            }

                            is EvroVioResponse.Error -> {
                                result.error(
                                    response.error.getCode(errorCodeResolver), response.error.message, null
                                )
                                DebugLogger.e(
                                    "$PLUGIN_TAG removeTrustedBluetoothDevice", response.error.message
                                )
                            }
                        }
                    }
                } else {
                    result.error("deviceNotProvided", "device not provided", null)
                    DebugLogger.e(
                        "$PLUGIN_TAG removeTrustedBluetoothDevice", "device not provided"
                    )
                }
            }

            AppLockMethods.SET_SMART_BLUETOOTH_STATUS -> {
                // As with the other toggles, a missing or non-Boolean "enabled" is sent as false,
                // which turns smart Bluetooth off.
                val enabled = call.argument<Any>("enabled") as? Boolean ?: false
                service.setSmartBluetoothStatus(enabled) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG setSmartBluetoothStatus", response.error.message)
                        }
                    }
                }
            }
            else -> return false
        }
        // Reached for every handled method, usually before the service callback has replied. The
        // return value says only that the call was taken, not that the command succeeded.
        return true
    }
}
