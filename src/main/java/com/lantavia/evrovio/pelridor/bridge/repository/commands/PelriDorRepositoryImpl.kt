/*
 * Routes Flutter method-channel calls to anomaly-detection commands and replies on the channel's
 * result object. A call's method name becomes a PelriDorMethods value. The two settings calls
 * store the "settings" map as a JSON string and reply at once. Every other known call goes to the
 * PelriDorCommands service and replies later, inside that service's callback. Errors go back as
 * channel errors whose codes come from the error code resolver, and list results go back as JSON
 * array strings built with Moshi.
 */
package com.lantavia.evrovio.pelridor.bridge.repository.commands

import pelridor.PelriDorCommands
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.PelriDorSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.model.error.PelriDorErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.PelriDorRepository
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.method.commands.PelriDorMethods
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.DebugLogger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

/**
 * Holds no state of its own beyond its collaborators: service runs the commands, moshi only
 * serializes list results, errorCodeResolver turns service errors into channel error codes, and
 * settingsService stores the settings JSON.
 */
internal class PelriDorRepositoryImpl(
    private val service: PelriDorCommands, private val moshi: Moshi, private val errorCodeResolver: PelriDorErrorCodeResolver,
    private val settingsService: PelriDorSettingsService
) : PelriDorRepository {

    /**
     * Returns false only when the method name is not recognized, so the caller can try another
     * handler. Returns true once a command has been dispatched, even though the reply for service
     * commands may come later through result.
     */
    override fun resolveMethodCall(call: MethodCall, result: MethodChannel.Result): Boolean {
        // Inside with, the matched enum value is the receiver, so the when below branches on this
        // and the log tags below can print it.
        with(PelriDorMethods.fromString(call.method)) {
            if (this == PelriDorMethods.NOT_SUPPORTED) return false
            when (this) {
                PelriDorMethods.SETUP_APP_ANOMALY_EVENT_OVERLAY_SETTINGS -> {
                    ((call.argument<Any>("settings") as? Map<String, Any>)?.let {
                        // JSONObject converts the Dart map into a compact JSON string. For
                        // example, {enabled: true} is stored as {"enabled":true}. If "settings" is
                        // missing or is not a map, the safe cast gives null and nothing is saved.
                        settingsService.savePelriDorEventOverlaySettings(JSONObject(it).toString())
                    })
                    // Replies true whether or not anything was saved.
                    result.success(true)
                }
                PelriDorMethods.SETUP_APP_ANOMALY_THREATS_DETECTED_NOTIFICATIONS_SETTINGS -> {
                    ((call.argument<Any>("settings") as? Map<String, Any>)?.let {
                        settingsService.savePelriDorThreatsDetectedNotificationsSettings(JSONObject(it).toString())
                    })
                    result.success(true)
                }
                PelriDorMethods.CMD_IS_AVAILABLE -> {
                    // The reply is sent from the callback, not here. The branch ends without
                    // replying, and the method then returns true.
                    service.isAvailable { response ->
                        when (response) {
                            is EvroVioResponse.Success -> result.success(response.response)

                            is EvroVioResponse.Error -> {
                                // Both Error branches report the resolver-mapped code and the
                                // error message, with no details payload.
                                result.error(
                                    response.error.getCode(errorCodeResolver), response.error.message, null
                                )
                                // The log tag is PLUGIN_TAG followed by the string form of the
                                // current receiver.
                                DebugLogger.e("${PLUGIN_TAG} $this", response.error.message)
                            }
                        }
                    }
                }

                PelriDorMethods.CMD_ENABLE -> {
                    // A success here carries no value to forward, so the reply is a plain true.
                    // Enable, disable, add and remove follow this same pattern.
                    service.enable { response ->
                        when (response) {
                            is EvroVioResponse.Success -> result.success(true)

                            is EvroVioResponse.Error -> {
                                result.error(
                                    response.error.getCode(errorCodeResolver), response.error.message, null
                                )
                                DebugLogger.e("${PLUGIN_TAG} $this", response.error.message)
                            }
                        }
                    }
                }

                PelriDorMethods.CMD_DISABLE -> {
                    service.disable { response ->
                        when (response) {
                            is EvroVioResponse.Success -> result.success(true)

                            is EvroVioResponse.Error -> {
                                result.error(
                                    response.error.getCode(errorCodeResolver), response.error.message, null
                                )
                                DebugLogger.e("${PLUGIN_TAG} $this", response.error.message)
                            }
                        }
                    }
                }

                PelriDorMethods.CMD_GET_EXCEPTIONS -> {
                    service.getExceptions { response ->
                        when (response) {
                            is EvroVioResponse.Success -> {
                                // Serializes the list to a JSON array string rather than sending a
                                // list over the channel. For example, two exceptions "a" and "b"
                                // arrive in Dart as the string ["a","b"]. An empty list becomes
                                // [].
                                result.success(
                                    moshi.adapter<List<String>>(Types.newParameterizedType(MutableList::class.java,
                                        String::class.java)).toJson(response.response.map { it })
                                )
                            }

                            is EvroVioResponse.Error -> {
                                result.error(
                                    response.error.getCode(errorCodeResolver), response.error.message, null
                                )
                                DebugLogger.e("${PLUGIN_TAG} $this", response.error.message)
                            }
                        }
                    }
                }

                PelriDorMethods.CMD_GET_MISSING_PERMISSIONS -> {
                    service.getMissingPermissions { response ->
                        when (response) {
                            is EvroVioResponse.Success -> {
                                // Each missing permission is reduced to its name before
                                // serializing. For example, items named X and Y become the string
                                // ["X","Y"].
                                result.success(
                                    moshi.adapter<List<String>>(Types.newParameterizedType(MutableList::class.java,
                                        String::class.java)).toJson(response.response.map { it.name })
                                )
                            }

                            is EvroVioResponse.Error -> {
                                // Unlike the other error branches, this one replies without
                                // writing a log entry.
                                result.error(
                                    response.error.getCode(errorCodeResolver), response.error.message, null
                                )
                            }
                        }
                    }
                }

                PelriDorMethods.CMD_IS_FEATURE_ON -> {
                    // Forwards the service's value unchanged, just as the availability check does.
                    service.isFeatureOn { response ->
                        when (response) {
                            is EvroVioResponse.Success -> result.success(response.response)
                            is EvroVioResponse.Error -> {
                                result.error(
                                    response.error.getCode(errorCodeResolver), response.error.message, null
                                )
                                DebugLogger.e("${PLUGIN_TAG} $this", response.error.message)
                            }
                        }
                    }

                }

                PelriDorMethods.CMD_ADD_EXCEPTION -> {
                    // If "packageName" is missing or is not a string, an empty string is passed to
                    // the service instead.
                    service.addException((call.argument<Any>("packageName") as? String) ?: "") { response ->
                        when (response) {
                            is EvroVioResponse.Success -> result.success(true)

                            is EvroVioResponse.Error -> {
                                result.error(
                                    response.error.getCode(errorCodeResolver), response.error.message, null
                                )
                                DebugLogger.e("${PLUGIN_TAG} $this", response.error.message)
                            }
                        }
                    }
                }

                PelriDorMethods.CMD_REMOVE_EXCEPTION -> {
                    // Uses the same empty-string fallback for the package name as adding an
                    // exception does.
                    service.removeException((call.argument<Any>("packageName") as? String) ?: "") { response ->
                        when (response) {
                            is EvroVioResponse.Success -> result.success(true)

                            is EvroVioResponse.Error -> {
                                result.error(
                                    response.error.getCode(errorCodeResolver), response.error.message, null
                                )
                                DebugLogger.e("${PLUGIN_TAG} $this", response.error.message)
                            }
                        }
                    }
                }

                // The early return above already catches this value. This branch gives the enum a
                // case here too.
                PelriDorMethods.NOT_SUPPORTED -> return false
            }
            // This runs right after dispatch, before any asynchronous callback has replied.
            return true
        }
    }
}
