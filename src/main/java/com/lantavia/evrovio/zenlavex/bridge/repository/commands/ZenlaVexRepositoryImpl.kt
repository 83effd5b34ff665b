/*
 * Handles Flutter method channel calls for the scam alert feature. resolveMethodCall maps
 * call.method through ZenlaVexMethods.fromString and picks one of three paths. Service-backed
 * methods answer result later from a ScamAlertService callback. Settings methods store the map
 * argument as a JSON string through the settings service. Notification methods schedule or cancel
 * activation notifications through the notifier. The settings and notification paths answer result
 * at once. Service errors become channel errors whose code comes from getCode with the error code
 * resolver. A false return tells the caller the method was not handled here.
 */
package com.lantavia.evrovio.zenlavex.bridge.repository.commands

import android.content.Context
import android.content.pm.PackageManager
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.ZenlaVexSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.model.error.ZenlaVexErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.ZenlaVexRepository
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.method.commands.ZenlaVexMethods
import com.lantavia.evrovio.model.method.commands.ZenlaVexMethods.*
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.hasSmsPermissionInManifest
import org.json.JSONObject
import services.ScamAlertService
import zenlavex.notification.FeatureActivationNotifier
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ZenlaVexRepositoryImpl(
    private val context: Context,
    private val service: ScamAlertService,
    private val moshi: Moshi,
    private val settingsService: ZenlaVexSettingsService,
    private val errorCodeResolver: ZenlaVexErrorCodeResolver,
    private val scheduledNotificationsManager: FeatureActivationNotifier
) : ZenlaVexRepository {

    /**
     * Returns true once a known method has been started, not once it has finished: the service
     * branches return straight away and answer result later in their callbacks. An unrecognised
     * method name falls to else and returns false without touching result, so the call can be left
     * to another handler.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    override fun resolveMethodCall(call: MethodCall, result: MethodChannel.Result): Boolean {
        when (ZenlaVexMethods.fromString(call.method)) {
            GET_MISSING_PERMISSIONS -> {
                service.getMissingPermissions { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // The adapter is built on each successful response.
                            // Types.newParameterizedType supplies the List<String> element type,
                            // which List::class.java alone would lose to erasure.
                            val jsonAdapter = moshi.adapter<List<String>>(
                                Types.newParameterizedType(
                                    List::class.java,
                                    String::class.java
                                )
                            )
                            // Permissions are sent as their names inside one JSON array string, so
                            // two permissions named A and B arrive in Flutter as the String
                            // ["A","B"], not as a list.
                            result.success(response.response.map { permission -> permission.name }
                                .run(jsonAdapter::toJson))
                        }
                        is EvroVioResponse.Error -> {
                            // The error code comes from getCode with the resolver, the message
                            // from the error, and details are always null. Unlike the other
                            // service branches, this one writes no log entry.
                            result.error(
                                response.error.getCode(errorCodeResolver),
                                response.error.message,
                                null
                            )
                        }
                    }
                }
            }
            GET_NOTIFICATION_SCAN_STATUS -> {
                service.getNotificationScanStatus { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(response.response)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(
                                response.error.getCode(errorCodeResolver),
                                response.error.message,
                                null
                            )
                            // The log is written after result.error, so the Flutter caller has
                            // already been answered when the message is recorded.
                            DebugLogger.e("$PLUGIN_TAG GET_NOTIFICATION_SCAN_STATUS", response.error.message)
                        }
                    }
                }
            }
            GET_SMS_SCAN_STATUS -> {
                service.getSmsScanStatus { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(response.response)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(
                                response.error.getCode(errorCodeResolver),
                                response.error.message,
                                null
                            )
                            DebugLogger.e("$PLUGIN_TAG GET_SMS_SCAN_STATUS", response.error.message)
                        }
                    }
                }
            }
            SET_NOTIFICATION_SCAN_STATUS -> {
                // Only a Boolean true turns notification scanning on. A missing argument or a
                // non-Boolean value, such as the string "true", becomes false, so bad input
                // switches scanning off instead of failing the call.
                val status = (call.argument<Any>("status") as? Boolean ?: false)
                DebugLogger.d("$PLUGIN_TAG SET_NOTIFICATION_SCAN_STATUS", "status: $status")
                service.setNotificationScanStatus(status) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // Success is reported as true; the service's response payload is not
                            // passed back.
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(
                                response.error.getCode(errorCodeResolver),
                                response.error.message,
                                null
                            )
                            DebugLogger.e("$PLUGIN_TAG SET_NOTIFICATION_SCAN_STATUS", response.error.message)
                        }
                    }
                }
            }
            SET_SMS_SCAN_STATUS -> {
                // This uses the same coercion as the notification branch: null or any non-Boolean
                // value sets SMS scanning to false.
                val status = (call.argument<Any>("status") as? Boolean ?: false)
                DebugLogger.d("$PLUGIN_TAG SET_SMS_SCAN_STATUS", "status: $status")
                service.setSmsScanStatus(status) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(
                                response.error.getCode(errorCodeResolver),
                                response.error.message,
                                null
                            )
                            DebugLogger.e("$PLUGIN_TAG SET_SMS_SCAN_STATUS", response.error.message)
                        }
                    }
                }
            }
            SETUP_THREAT_URL_ALERT_OVERLAY_SETTINGS -> {
                // The safe cast yields null for a missing argument or a non-map value. In that
                // case nothing is saved, but the call still answers true.
                val settings = call.argument<Any>("settings") as? Map<*, *>?

                if (settings != null) {
                    // JSONObject(Map) turns the map's entries into a JSON object, and the settings
                    // service receives that object serialized as a string.
                    val settingsJson = JSONObject(settings)
                    settingsService.saveZenlaVexThreatUrlAlertOverlaySettings(settingsJson.toString())
                }
                // This answers true whether or not any settings were saved.
                result.success(true)
            }
            SETUP_THREAT_URL_ALERT_NOTIFICATION_SETTINGS -> {
                // The notification settings follow the same null-tolerant path as the overlay
                // settings and go to their own save method.
                val settings = call.argument<Any>("settings") as? Map<*, *>?

                if (settings != null) {
                    val settingsJson = JSONObject(settings)
                    settingsService.saveZenlaVexThreatUrlNotificationSettings(settingsJson.toString())
                }
                result.success(true)
            }
            HAS_SMS_PERMISSION_IN_MANIFEST -> {
                // This is answered synchronously with the Boolean from the manifest check on the
                // given context.
                result.success(hasSmsPermissionInManifest(context))
            }
            SETUP_NOTIFICATIONS_SETTINGS -> {
                // The general notification settings are saved the same way, and a non-map argument
                // is silently skipped.
                val settings = call.argument<Any>("settings") as? Map<*, *>?

                if (settings != null) {
                    val settingsJson = JSONObject(settings)
                    settingsService.saveZenlaVexNotificationsSettings(settingsJson.toString())
                }
                result.success(true)
            }
            SCHEDULE_FEATURE_ACTIVATION_NOTIFICATIONS -> {
                DebugLogger.i(PLUGIN_TAG, "ZenlaVexRepository calling scheduleFeatureActivationNotifications")
                // Success is reported as soon as scheduleNotifications returns; no outcome from
                // the notifier is checked.
                scheduledNotificationsManager.scheduleNotifications()
                result.success(true)
            }
            CANCEL_SCHEDULED_FEATURE_ACTIVATION_NOTIFICATIONS -> {
                DebugLogger.i(PLUGIN_TAG, "ZenlaVexRepository calling cancelScheduledFeatureActivationNotifications")
                // Cancelling is answered the same way, with true right after the notifier call
                // returns.
                scheduledNotificationsManager.cancelNotifications()
                result.success(true)
            }
            else -> return false
        }
        // Every matched branch reaches this line, including service branches whose callback has
        // not run yet.
        return true
    }
}
