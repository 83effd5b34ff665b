/*
 * Bridges anti-theft method calls arriving over a Flutter method channel to the native anti-theft
 * client, the settings store and the notification scheduler. One dispatch method maps the call's
 * method name to an AntiTheftMethods value and either handles the call or reports that it was not
 * handled. Most branches call the client with a callback and translate its EvroVioResponse into
 * exactly one reply on the channel result. An Error becomes a channel error, and a Success becomes
 * a value, a plain true, or a Moshi-built JSON string. The settings and notification branches
 * reply at once without waiting on the client.
 */
package com.lantavia.evrovio.antitheft.bridge.repository.commands

import android.app.Activity
import antitheft3.AntitheftClient
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.AntiTheftSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.model.error.AntiTheftErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.AntiTheftRepository
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.method.commands.AntiTheftMethods
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.PhotoDetails
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.DebugLogger
import app.engagement.EngagementNotifier
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

/**
 * Holds no mutable state of its own, so every call depends only on its arguments and the injected
 * collaborators. Moshi is used only to serialize list results into JSON strings before they cross
 * the channel.
 */
class AntiTheftRepositoryImpl(
    private val service: AntitheftClient,
    private val settingsService: AntiTheftSettingsService,
    private val moshi: Moshi,
    private val errorCodeResolver: AntiTheftErrorCodeResolver,
    private val scheduledNotificationsManager: EngagementNotifier
) : AntiTheftRepository {

    /**
     * Returns false when the method name maps to NOT_SUPPORTED or to any value without a branch,
     * so the caller can try another handler. Returns true otherwise, even though most replies are
     * sent later from the client's callback. Each handled branch must call result exactly once,
     * because the Flutter Result contract allows only one reply per call. The activity may be
     * null, and only the enable-admin branch uses it.
     */
    override fun resolveMethodCall(call: MethodCall, result: MethodChannel.Result, activity: Activity?): Boolean {
        // Unknown or unrecognized names are expected to arrive as NOT_SUPPORTED from fromString,
        // which ends the call with false below.
        when (AntiTheftMethods.fromString(call.method)) {
            // Returns before the final return true, so no reply is sent and the channel can route
            // the call elsewhere.
            AntiTheftMethods.NOT_SUPPORTED -> return false

            AntiTheftMethods.SCHEDULE_FEATURE_ACTIVATION_NOTIFICATIONS -> {
                DebugLogger.i(PLUGIN_TAG, "AntiTheftRepository calling scheduleFeatureActivationNotifications")
                // The reply is sent right after this call returns, with no result checked, so it
                // is always true unless this call throws.
                scheduledNotificationsManager.rescheduleFiveDayNotification()
                result.success(true)
            }

            AntiTheftMethods.CANCEL_SCHEDULED_FEATURE_ACTIVATION_NOTIFICATIONS -> {
                DebugLogger.i(PLUGIN_TAG, "AntiTheftRepository calling cancelScheduledFeatureActivationNotifications")
                // Like scheduling, this is fire-and-forget and replies true unconditionally.
                scheduledNotificationsManager.cancelFiveDayNotification()
                result.success(true)
            }

            AntiTheftMethods.ENABLE_DEVICE_ADMIN -> {
                // Passes the possibly null activity straight through; any handling of a missing
                // activity is left to the client, which reports it through the callback.
                service.enableDeviceAdmin(activity) { response ->
                    when (response) {
                        is EvroVioResponse.Error -> {
                            // The error's code is looked up through the resolver, its message
                            // becomes the channel message, and the details are null. The same
                            // reply-then-log shape repeats in every client branch below.
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            // Logging follows the reply, so a log failure cannot keep the Dart
                            // side waiting.
                            DebugLogger.e(PLUGIN_TAG + " enableDeviceAdmin", response.error.message)
                        }
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                    }
                }
            }

            AntiTheftMethods.GET_DEVICE_ADMIN_STATE -> {
                service.getDeviceAdminState { response ->
                    when (response) {
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e(PLUGIN_TAG + " getDeviceAdminState", response.error.message)
                        }
                        is EvroVioResponse.Success -> {
                            // The client's value is handed to the channel as is, so its type must
                            // be one the standard message codec can encode.
                            result.success(response.response)
                        }
                    }
                }
            }

            AntiTheftMethods.GET_MISSING_PERMISSIONS -> {
                service.getMissingPermissions { response ->
                    when (response) {
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            // The log label differs from the method name, so searches in the logs
                            // for this branch need this label.
                            DebugLogger.e(PLUGIN_TAG + " getNeededPermissions", response.error.message)
                        }
                        is EvroVioResponse.Success -> {
                            // Builds the List<String> type at runtime, because Moshi needs a
                            // reified parameterized type to pick a list adapter.
                            val type = Types.newParameterizedType(List::class.java, String::class.java)
                            val adapter = moshi.adapter<List<String>>(type)
                            // Sends a JSON string rather than a list, so the Dart side must decode
                            // it. For example, two entries named X and Y become the string
                            // ["X","Y"].
                            result.success(adapter.toJson(response.response.map { it.name }))
                        }
                    }
                }
            }

            AntiTheftMethods.IS_DEVICE_LOCK_SCREEN_SET -> {
                service.isDeviceLockScreenSet { response ->
                    when (response) {
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e(PLUGIN_TAG + " isDeviceLockScreenSet", response.error.message)
                        }
                        is EvroVioResponse.Success -> {
                            // Forwarded unchanged, like the other status queries below.
                            result.success(response.response)
                        }
                    }
                }
            }

            AntiTheftMethods.IS_LOCATE_ENABLED -> {
                service.isLocateEnabled { response ->
                    when (response) {
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e(PLUGIN_TAG + " isLocateEnabled", response.error.message)
                        }
                        is EvroVioResponse.Success -> {
                            // The value is forwarded as the client reports it; no default is
                            // supplied on success.
                            result.success(response.response)
                        }
                    }
                }
            }

            AntiTheftMethods.IS_LOCATION_ENABLED -> {
                service.isLocationEnabled { response ->
                    when (response) {
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e(PLUGIN_TAG + " isLocationEnabled", response.error.message)
                        }
                        is EvroVioResponse.Success -> {
                            result.success(response.response)
                        }
                    }
                }
            }

            AntiTheftMethods.IS_LOCK_ENABLED -> {
                service.isLockEnabled { response ->
                    when (response) {
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e(PLUGIN_TAG + " isLockEnabled", response.error.message)
                        }
                        is EvroVioResponse.Success -> {
                            // Same direct pass-through as the other boolean state queries.
                            result.success(response.response)
                        }
                    }
                }
            }

            AntiTheftMethods.IS_WIPE_ENABLED -> {
                service.isWipeEnabled { response ->
                    when (response) {
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e(PLUGIN_TAG + " isWipeEnabled", response.error.message)
                        }
                        is EvroVioResponse.Success -> {
                            // Same pass-through; an error here carries no fallback value.
                            result.success(response.response)
                        }
                    }
                }
            }

            AntiTheftMethods.GET_SNAP_PHOTO_STATUS -> {
                service.getSnapPhotoStatus { response ->
                    when (response) {
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e(PLUGIN_TAG + " getSnapPhotoStatus", response.error.message)
                        }
                        is EvroVioResponse.Success -> {
                            // The status is forwarded directly rather than serialized, unlike the
                            // list results.
                            result.success(response.response)
                        }
                    }
                }
            }

            AntiTheftMethods.GET_UPLOAD_PHOTO_STATUS -> {
                service.getUploadPhotosStatus { response ->
                    when (response) {
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            // Logged under getUploadPhotoStatus, while the client method is
                            // getUploadPhotosStatus.
                            DebugLogger.e(PLUGIN_TAG + " getUploadPhotoStatus", response.error.message)
                        }
                        is EvroVioResponse.Success -> {
                            result.success(response.response)
                        }
                    }
                }
            }

            AntiTheftMethods.NEED_PERMISSIONS -> {
                service.needPermissions { response ->
                    when (response) {
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e(PLUGIN_TAG + " needPermissions", response.error.message)
                        }
                        is EvroVioResponse.Success -> {
                            // The client's answer is forwarded without conversion.
                            result.success(response.response)
                        }
                    }
                }
            }

            AntiTheftMethods.SAVE_LOCATE_STATE -> {
                // A missing "enabled" argument or one that is not a Boolean becomes false. A call
                // sending "true" as a string would therefore save a disabled state.
                val state = call.argument<Any>("enabled") as? Boolean ?: false
                service.saveLocateState(state) { response ->
                    when (response) {
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e(PLUGIN_TAG + " saveLocateState", response.error.message)
                        }
                        is EvroVioResponse.Success -> {
                            // Success carries no payload here, so the reply is a plain true.
                            result.success(true)
                        }
                    }
                }
            }

            AntiTheftMethods.SAVE_LOCK_STATE  -> {
                // Same lenient parsing: anything but a real Boolean true saves false.
                val state = call.argument<Any>("enabled") as? Boolean ?: false
                service.saveLockState(state) { response ->
                    when (response) {
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e(PLUGIN_TAG + " saveLockState", response.error.message)
                        }
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                    }
                }
            }

            AntiTheftMethods.SAVE_WIPE_STATE -> {
                // Same default to false on a missing or mistyped argument, which for wipe means
                // turning it off.
                val state = call.argument<Any>("enabled") as? Boolean ?: false
                service.saveWipeState(state) { response ->
                    when (response) {
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e(PLUGIN_TAG + " saveWipeState", response.error.message)
                        }
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                    }
                }
            }

            AntiTheftMethods.SET_SNAP_PHOTO_STATUS -> {
                // The key is "enabled" even though the client method speaks of a status.
                val newStatus = call.argument<Any>("enabled") as? Boolean ?: false
                service.setSnapPhotoStatus(newStatus) { response ->
                    when (response) {
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e(PLUGIN_TAG + " setSnapPhotoStatus", response.error.message)
                        }
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                    }
                }
            }

            AntiTheftMethods.SET_UPLOAD_PHOTO_STATUS -> {
                // Non-Boolean input again falls back to false before the client is called.
                val newStatus = call.argument<Any>("enabled") as? Boolean ?: false
                service.setUploadPhotosStatus(newStatus) { response ->
                    when (response) {
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e(PLUGIN_TAG + " setUploadPhotoStatus", response.error.message)
                        }
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                    }
                }
            }

            AntiTheftMethods.SET_SCREAM_SOUND_FILE_NAME -> {
                // Reads "assetsFileName". If it is absent or not a String, an empty name is passed
                // on, and the client alone decides whether that is an error.
                val soundFileName = call.argument<Any>("assetsFileName") as? String ?: ""
                service.setScreamSoundFileName(soundFileName) { response ->
                    when (response) {
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e(PLUGIN_TAG + " setScreamSoundFileName", response.error.message)
                        }
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                    }
                }
            }

            AntiTheftMethods.START_ALERT_SOUND -> {
                // Takes no arguments. Start and stop replies mean only that the client accepted
                // the request.
                service.startAlertSound { response ->
                    when (response) {
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e(PLUGIN_TAG + " startAlertSound", response.error.message)
                        }
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                    }
                }
            }

            AntiTheftMethods.STOP_ALERT_SOUND -> {
                // Mirrors the start branch and replies true on success.
                service.stopAlertSound { response ->
                    when (response) {
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e(PLUGIN_TAG + " stopAlertSound", response.error.message)
                        }
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                    }
                }
            }

            AntiTheftMethods.DELETE_SAVED_PHOTO -> {
                // A missing or non-String "fileName" becomes an empty name, which goes to the
                // client unchanged.
                val fileName = call.argument<Any>("fileName") as? String ?: ""
                service.deleteSavedPhoto(fileName) { response ->
                    when (response) {
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e(PLUGIN_TAG + " deleteSavedPhoto", response.error.message)
                        }
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                    }
                }
            }

            AntiTheftMethods.GET_ALL_SAVED_PHOTOS -> {
                // The whole list arrives in one callback, with no paging.
                service.getAllSavedPhotos { response ->
                    when (response) {
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e(PLUGIN_TAG + " getAllSavedPhotos", response.error.message)
                        }
                        is EvroVioResponse.Success -> {
                            // The adapter is built anew on each success. Moshi must know how to
                            // serialize PhotoDetails, or toJson fails inside the callback and no
                            // reply is sent.
                            val type = Types.newParameterizedType(List::class.java, PhotoDetails::class.java)
                            val adapter = moshi.adapter<List<PhotoDetails>>(type)

                            // The list goes over as one JSON array string, so an empty result
                            // arrives as [].
                            result.success(adapter.toJson(response.response))
                        }
                    }
                }
            }

            // Only a Map argument is saved. It is converted by JSONObject into a JSON string, for
            // example {enabled=true} becomes {"enabled":true}. A missing or non-map value saves
            // nothing.
            AntiTheftMethods.SETUP_ANTI_THEFT_FEATURE_SETTINGS -> {
                (call.argument<Any>("settings") as? Map<*, *>)?.let { settingsMap ->
                    settingsService.saveAntiTheftFeatureSettings(JSONObject(settingsMap).toString())
                }
                // Replies true whether or not anything was saved, so the caller cannot tell a
                // skipped save from a real one.
                result.success(true)
            }

            // Same conversion as the feature settings, but stored through the
            // notifications-settings call.
            AntiTheftMethods.SETUP_ANTI_THEFT_NOTIFICATIONS_SETTINGS -> {
                (call.argument<Any>("settings") as? Map<*, *>)?.let { settingsMap ->
                    settingsService.saveAntiTheftNotificationsSettings(JSONObject(settingsMap).toString())
                }
                // Also unconditional, matching the feature-settings branch.
                result.success(true)
            }

            // Unlike enabling, this branch takes no activity.
            AntiTheftMethods.DISABLE_DEVICE_ADMIN -> {
                service.disableDeviceAdmin { response ->
                    when (response) {
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(errorCodeResolver), response.error.message, null)
                            DebugLogger.e(PLUGIN_TAG + " disableDeviceAdmin", response.error.message)
                        }
                        is EvroVioResponse.Success -> {
                            // Reports only that the client accepted the request to disable admin.
                            result.success(true)
                        }
                    }
                }
            }

            else -> return false
        }
        // Reached by every handled branch, including those whose reply is still pending in a
        // callback.
        return true
    }
}
