/*
 * Handles Flutter method-channel calls for the BelbeDex feature by sending each one to the native
 * command service, the settings service or the activation notification scheduler, and reports the
 * outcome through MethodChannel.Result. resolveMethodCall turns the call name into a
 * BelbeDexMethods value and returns false for names it does not handle. For handled names it
 * returns true, while service-backed commands reply from the callback the service invokes,
 * possibly after this method has returned. Service errors become result.error with a code from
 * getCode and errorCodeResolver. List results are sent as JSON strings built with the injected
 * Moshi instance. Settings and scheduling commands always reply true synchronously.
 */
package com.lantavia.evrovio.belbedex.bridge.repository.commands

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.BelbeDexSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.model.error.BelbeDexErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.BelbeDexRepository
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.method.commands.BelbeDexMethods
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.util.DebugLogger.Companion.e
import com.lantavia.evrovio.util.DebugLogger.Companion.i
import com.lantavia.evrovio.util.PLUGIN_TAG

import app.daltefen.BelbeDexCommands
import app.belbedex3.FeatureActivationNotifier

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.json.JSONObject

/**
 * Implementation of BelbeDexRepository
 */
internal class BelbeDexRepositoryImpl(
    private val service: BelbeDexCommands,
    private val moshi: Moshi,
    private val errorCodeResolver: BelbeDexErrorCodeResolver,
    private val settingsService: BelbeDexSettingsService,
    private val scheduledNotificationsManager: FeatureActivationNotifier,
) : BelbeDexRepository {

    /**
     * A return of true means this repository owns the reply on result. A return of false leaves
     * result untouched, so another handler can answer the same call.
     */
    override fun resolveMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ): Boolean {
        val method = BelbeDexMethods.fromString(call.method)
        // NOT_SUPPORTED is rejected here. The else branch at the end also returns false for any
        // enum value that has no case below.
        if (method == BelbeDexMethods.NOT_SUPPORTED) {
            return false
        }
        when (method) {
            BelbeDexMethods.CMD_ADD_EXCEPTION -> {
                // A missing or non-String url argument becomes an empty string instead of failing
                // the call, so the service itself decides how to answer it.
                service.addException(url = (call.argument<Any>("url") as? String).orEmpty()) { launchResult ->
                    when (launchResult) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            // The code string comes from getCode, which uses errorCodeResolver.
                            // The message is the service error's message, and the details are
                            // always null.
                            result.error(
                                launchResult.error.getCode(errorCodeResolver),
                                launchResult.error.message,
                                null
                            )
                            // The log is written after the reply and is tagged with PLUGIN_TAG, a
                            // space and the method value.
                            e(PLUGIN_TAG + " " + method, launchResult.error.message)
                        }
                    }
                }
            }
            BelbeDexMethods.CMD_GET_EXCEPTIONS -> {
                service.getExceptions { launchResult ->
                    when (launchResult) {
                        is EvroVioResponse.Success -> {
                            // Moshi needs the parameterized List<String> type to pick a
                            // string-list adapter. The type and adapter are built again on each
                            // success.
                            val responseListType = Types.newParameterizedType(List::class.java, String::class.java)
                            val adapter = moshi.adapter<List<String>>(responseListType)
                            val response = adapter.toJson(launchResult.response.map { it })
                            // Flutter receives a JSON array string such as ["x","y"] rather than a
                            // native list, so the Dart side must decode it.
                            result.success(response)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(
                                launchResult.error.getCode(errorCodeResolver),
                                launchResult.error.message,
                                null
                            )
                            e(PLUGIN_TAG + " " + method, launchResult.error.message)
                        }
                    }
                }
            }
            BelbeDexMethods.CMD_REMOVE_EXCEPTION -> {
                service.removeException(url = (call.argument<Any>("url") as? String).orEmpty()) { launchResult ->
                    when (launchResult) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            result.error(
                                launchResult.error.getCode(errorCodeResolver),
                                launchResult.error.message,
                                null
                            )
                            e(PLUGIN_TAG + " " + method, launchResult.error.message)
                        }
                    }
                }
            }
            BelbeDexMethods.CMD_IS_AVAILABLE -> {
                // The service's response value is passed to Flutter unchanged. Unlike add and
                // remove, the reply is not a fixed true.
                service.isAvailable { launchResult ->
                    when (launchResult) {
                        is EvroVioResponse.Success -> result.success(launchResult.response)
                        is EvroVioResponse.Error -> {
                            result.error(
                                launchResult.error.getCode(errorCodeResolver),
                                launchResult.error.message,
                                null
                            )
                            e(PLUGIN_TAG + " " + method, launchResult.error.message)
                        }
                    }
                }
            }
            BelbeDexMethods.CMD_IS_FEATURE_ON -> {
                // Same pattern as CMD_IS_AVAILABLE: the success payload goes straight to
                // result.success.
                service.isFeatureOn { launchResult ->
                    when (launchResult) {
                        is EvroVioResponse.Success -> result.success(launchResult.response)
                        is EvroVioResponse.Error -> {
                            result.error(
                                launchResult.error.getCode(errorCodeResolver),
                                launchResult.error.message,
                                null
                            )
                            e(PLUGIN_TAG + " " + method, launchResult.error.message)
                        }
                    }
                }
            }
            BelbeDexMethods.CMD_GET_MISSING_PERMISSIONS -> {
                service.getMissingPermissions { launchResult ->
                    when (launchResult) {
                        is EvroVioResponse.Success -> {
                            val responseListType = Types.newParameterizedType(List::class.java, String::class.java)
                            val adapter = moshi.adapter<List<String>>(responseListType)
                            // Each missing permission is reduced to its name property before
                            // encoding, so Flutter receives a JSON array of names.
                            val response = adapter.toJson(launchResult.response.map { it.name })
                            result.success(response)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(
                                launchResult.error.getCode(errorCodeResolver),
                                launchResult.error.message,
                                null
                            )
                        }
                    }
                }
            }
            BelbeDexMethods.CMD_START -> {
                // Only the success case matters here: any success payload is dropped and the reply
                // is true.
                service.start { startResult ->
                    when (startResult) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            result.error(startResult.error.getCode(errorCodeResolver), startResult.error.message, null)
                            e(PLUGIN_TAG + " " + method, startResult.error.message)
                        }
                    }
                }
            }
            BelbeDexMethods.CMD_STOP -> {
                // Handled the same way as CMD_START: success replies true, and an error is
                // reported and then logged under this method.
                service.stop { stopResult ->
                    when (stopResult) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            result.error(stopResult.error.getCode(errorCodeResolver), stopResult.error.message, null)
                            e(PLUGIN_TAG + " " + method, stopResult.error.message)
                        }
                    }
                }
            }
            BelbeDexMethods.SETUP_THREAT_URL_ALERT_OVERLAY_SETTINGS -> {
                (call.argument<Any>("settings") as? Map<*, *>)?.let {
                    // The settings map is serialized to a JSON object string before it is stored.
                    // If the argument is missing or is not a Map, nothing is saved.
                    val settingsJsonStr = JSONObject(it).toString()
                    settingsService.saveBelbeDexThreatUrlAlertOverlaySettings(settingsJsonStr)
                }
                // The reply is true whether or not the settings were saved.
                result.success(true)
            }
            BelbeDexMethods.SETUP_THREAT_URL_ALERT_NOTIFICATION_SETTINGS -> {
                (call.argument<Any>("settings") as? Map<*, *>)?.let {
                    val settingsJsonStr = JSONObject(it).toString()
                    // Uses the same conversion as the overlay settings but a separate store
                    // method, so each kind of setting is kept on its own.
                    settingsService.saveBelbeDexThreatUrlNotificationSettings(settingsJsonStr)
                }
                result.success(true)
            }
            BelbeDexMethods.SETUP_NOTIFICATIONS_SETTINGS -> {
                (call.argument<Any>("settings") as? Map<*, *>)?.let {
                    val settingsJsonStr = JSONObject(it).toString()
                    // Follows the same pattern again: a non-Map argument is skipped silently.
                    settingsService.saveBelbeDexNotificationsSettings(settingsJsonStr)
                }
                result.success(true)
            }
            BelbeDexMethods.SCHEDULE_FEATURE_ACTIVATION_NOTIFICATIONS -> {
                i(PLUGIN_TAG, "BelbeDexRepository calling scheduleFeatureActivationNotifications")
                // A missing or non-Boolean forceRescheduling argument defaults to false.
                val forceRescheduling: Boolean = (call.argument<Any>(
                    "forceRescheduling"
                ) as? Boolean) ?: false
                // Only a value that is already an Int is accepted. Any other type, including a
                // Long, yields null through the safe cast.
                val daysUntilTrigger: Int? = call.argument<Any>("daysUntilTrigger") as? Int

                // Without daysUntilTrigger nothing is rescheduled. For example, arguments holding
                // only forceRescheduling true change nothing, yet the call still answers true.
                if (daysUntilTrigger != null) {
                    scheduledNotificationsManager.rescheduleFeatureActivationNotification(
                        daysUntilTrigger, forceRescheduling
                    )
                }

                // The reply does not depend on whether rescheduling ran.
                result.success(true)
            }
            BelbeDexMethods.CANCEL_SCHEDULED_FEATURE_ACTIVATION_NOTIFICATIONS -> {
                i(PLUGIN_TAG, "BelbeDexRepository calling cancelScheduledFeatureActivationNotifications")
                // Clears the scheduled activation notification unconditionally, because this call
                // takes no arguments.
                scheduledNotificationsManager.clearFeatureActivationNotification()

                result.success(true)
            }
            else -> return false
        }
        // Every handled branch reaches this line. Service-backed branches may still have their
        // reply pending in a callback.
        return true
    }
}
