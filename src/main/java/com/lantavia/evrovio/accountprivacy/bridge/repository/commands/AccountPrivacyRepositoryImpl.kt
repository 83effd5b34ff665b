/*
 * Bridges Flutter method-channel calls for account privacy to an AccountPrivacyCommands service
 * and sends each outcome back through the channel's result. resolveMethodCall turns the call's
 * method name into an AccountPrivacyMethods value and picks a branch. The branch reads loosely
 * typed arguments with fallback defaults and invokes the service with a callback. The callback
 * answers success with true or with a Moshi-built JSON string, and answers errors with a code
 * mapped through errorCodeResolver before logging them. The one settings branch writes
 * synchronously to settingsService and replies at once.
 */
package com.lantavia.evrovio.accountprivacy.bridge.repository.commands

import accountprivacy.AccountPrivacyCommands
import com.squareup.moshi.Moshi
import com.lantavia.accountprivacy.sdk.commands.Leak
import com.lantavia.accountprivacy.sdk.commands.ListResponse
import com.lantavia.evrovio.accountprivacy.internal.model.OPAccountPrivacyPeriodicCheck
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.AccountPrivacySettingsService
import com.lantavia.evrovio.bridge.sdkmodules.model.error.AccountPrivacyErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.AccountPrivacyRepository
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.method.commands.AccountPrivacyMethods
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.DebugLogger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

/**
 * Keeps no mutable state of its own, so each call is handled on its own and the four collaborators
 * are only read from the constructor-injected fields.
 */
class AccountPrivacyRepositoryImpl(
    private val service: AccountPrivacyCommands,
    private val moshi: Moshi,
    private val settingsService: AccountPrivacySettingsService,
    private val errorCodeResolver: AccountPrivacyErrorCodeResolver
) : AccountPrivacyRepository {


    /**
     * Returns true when the method name is recognised and a reply will be sent through result.
     * Returns false otherwise, leaving result untouched. Most branches reply inside a service
     * callback, so the reply can arrive after this method has already returned true.
     */
    override fun resolveMethodCall(call: MethodCall, result: MethodChannel.Result): Boolean {

        val method = AccountPrivacyMethods.fromString(call.method)
        // Unknown names end here; the else branch below also returns false for any enum value
        // without its own branch.
        if (method == AccountPrivacyMethods.NOT_SUPPORTED) return false

        when (method) {

            AccountPrivacyMethods.CHECK_AP_ANDROID -> {
                // Arguments are fetched as Any and safe-cast, so a missing or wrongly typed value,
                // such as the string "true", falls back to false instead of throwing a
                // ClassCastException.
                service.check(call.argument<Any>("shouldCheckTimeLimit") as? Boolean ?: false) { res ->
                    when (res) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            // The channel error code comes from getCode with the resolver, the
                            // message is the SDK error message, and no details object is sent.
                            result.error(
                                res.error.getCode(errorCodeResolver),
                                res.error.message,
                                null
                            )
                            // Logging happens after the reply, so a logger failure cannot stop the
                            // Dart side from getting its answer.
                            DebugLogger.e("$PLUGIN_TAG checkAPAndroid", res.error.message)
                        }
                    }
                }
            }


            AccountPrivacyMethods.SET_PERIODIC_CHECK -> {
                // status falls back to false, but days is passed as null when absent or not an
                // Int; a number that arrives over the channel as a Long rather than an Int also
                // becomes null here.
                service.setPeriodicCheck(
                    call.argument<Any>("status") as? Boolean ?: false,
                    call.argument<Any>("days") as? Int
                ) { res ->
                    when (res) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            result.error(
                                res.error.getCode(errorCodeResolver),
                                res.error.message,
                                null
                            )
                            DebugLogger.e("$PLUGIN_TAG setPeriodicCheck", res.error.message)
                        }
                    }
                }
            }

            AccountPrivacyMethods.LIST_AP_ANDROID -> {
                service.listAccounts { res ->
                    when (res) {
                        is EvroVioResponse.Success -> {
                            // The Dart side receives the list as a JSON string, not as a decoded
                            // map, so it must parse the text itself.
                            val json = moshi.adapter(ListResponse::class.java).toJson(res.response)
                            result.success(json)
                            DebugLogger.i("$PLUGIN_TAG listAPAndroid listJson", json.toString())
                        }
                        is EvroVioResponse.Error -> {
                            result.error(
                                res.error.getCode(errorCodeResolver),
                                res.error.message,
                                null
                            )
                            DebugLogger.e("$PLUGIN_TAG listAPAndroid", res.error.message)
                        }
                    }
                }
            }

            AccountPrivacyMethods.RESEND_VALIDATION -> {
                // A missing or non-String email is sent to the service as an empty string rather
                // than null, so the service, not this bridge, decides how that input fails.
                service.resendValidation(call.argument<Any>("email") as? String ?: "") { res ->
                    when (res) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            result.error(
                                res.error.getCode(errorCodeResolver),
                                res.error.message,
                                null
                            )
                            DebugLogger.e("$PLUGIN_TAG resendValidation", res.error.message)
                        }
                    }
                }
            }


            AccountPrivacyMethods.ADD_ACCOUNT -> {
                // Uses the same argument fallback and reply pattern as resendValidation; only the
                // service call differs.
                service.addAccount(call.argument<Any>("email") as? String ?: "") { res ->
                    when (res) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            result.error(
                                res.error.getCode(errorCodeResolver),
                                res.error.message,
                                null
                            )
                            DebugLogger.e("$PLUGIN_TAG addAccount", res.error.message)
                        }
                    }
                }
            }

            AccountPrivacyMethods.REMOVE_ACCOUNT -> {
                // The fully qualified EvroVioResponse names in this and later branches refer to
                // the same imported type as in the branches above.
                service.removeAccount(call.argument<Any>("email") as? String ?: "") { res ->
                    when (res) {
                        is com.lantavia.evrovio.sdk.core.EvroVioResponse.Success -> result.success(
                            true
                        )
                        is com.lantavia.evrovio.sdk.core.EvroVioResponse.Error -> {
                            result.error(
                                res.error.getCode(errorCodeResolver),
                                res.error.message,
                                null
                            )
                            DebugLogger.e("$PLUGIN_TAG removeAccount", res.error.message)
                        }
                    }
                }
            }

            AccountPrivacyMethods.VALIDATE_ACCOUNT -> {
                // Email and code each fall back to an empty string on their own, so a call that
                // carries only one of them still reaches the service.
                service.validateAccount(
                    call.argument<Any>("email") as? String ?: "",
                    call.argument<Any>("code") as? String ?: ""
                ) { res ->
                    when (res) {
                        is com.lantavia.evrovio.sdk.core.EvroVioResponse.Success -> result.success(
                            true
                        )
                        is com.lantavia.evrovio.sdk.core.EvroVioResponse.Error -> {
                            result.error(
                                res.error.getCode(errorCodeResolver),
                                res.error.message,
                                null
                            )
                            DebugLogger.e("$PLUGIN_TAG validateAccount", res.error.message)
                        }
                    }
                }
            }

            AccountPrivacyMethods.SOLVE_LEAK -> {
                // The leak map is converted to a JSONObject, turned into text and parsed by Moshi
                // into Leak. Any exception in these steps yields null. When the argument is absent
                // or is not a map, the text is "{}", and the result then depends on how the Leak
                // adapter treats absent fields.
                val leak: Leak? = try {
                    val leakMap = call.argument<Any>("leak") as? Map<*, *>
                    val objLeak = if (leakMap != null) JSONObject(leakMap) else JSONObject()
                    DebugLogger.i("$PLUGIN_TAG solveLeak leakJson", objLeak.toString())
                    moshi.adapter(Leak::class.java).fromJson(objLeak.toString())
                } catch (e: Exception) {
                    DebugLogger.e("$PLUGIN_TAG solveLeak ", "leak parse error", e)
                    null
                }

                // The service is called only with a parsed Leak; otherwise the call fails at once
                // without touching the service.
                if (leak != null) {
                    // formatLeak is a static helper on AccountPrivacyCommands and is used only to
                    // build the log text.
                    DebugLogger.i(
                        "$PLUGIN_TAG solveLeak parsed leak object",
                        AccountPrivacyCommands.formatLeak(leak)
                    )
                    service.solveLeak(leak) { res ->
                        when (res) {
                            is com.lantavia.evrovio.sdk.core.EvroVioResponse.Success -> result.success(
                                true
                            )
                            is com.lantavia.evrovio.sdk.core.EvroVioResponse.Error -> {
                                result.error(
                                    res.error.getCode(errorCodeResolver),
                                    res.error.message,
                                    null
                                )
                                DebugLogger.e("$PLUGIN_TAG solveLeak", res.error.message)
                            }
                        }
                    }
                } else {
                    // This error uses the fixed code "-1" instead of a resolver-mapped code,
                    // because there is no SDK error to map.
                    result.error("-1", "solveLeak Invalid Leak", null)
                    DebugLogger.e("$PLUGIN_TAG solveLeak", "solveLeak Invalid Leak")
                }
            }

            AccountPrivacyMethods.UNSOLVE_LEAK -> {
                // Uses the same map-to-JSON-to-Moshi parse as solveLeak, with any exception
                // turning into null.
                val leak: Leak? = try {
                    val leakMap = call.argument<Any>("leak") as? Map<*, *>
                    val objLeak = if (leakMap != null) JSONObject(leakMap) else JSONObject()
                    DebugLogger.i("$PLUGIN_TAG unsolve leakJson", objLeak.toString())
                    moshi.adapter(Leak::class.java).fromJson(objLeak.toString())
                } catch (e: Exception) {
                    DebugLogger.e("$PLUGIN_TAG unsolve ", "leak parse error", e)
                    null
                }

                // A failed parse skips the service and replies with the fixed "-1" error below.
                if (leak != null) {
                    DebugLogger.i(
                        "$PLUGIN_TAG unsolve parsed leak object",
                        AccountPrivacyCommands.formatLeak(leak)
                    )
                    service.unsolveLeak(leak) { res ->
                        when (res) {
                            is com.lantavia.evrovio.sdk.core.EvroVioResponse.Success -> result.success(
                                true
                            )
                            is com.lantavia.evrovio.sdk.core.EvroVioResponse.Error -> {
                                result.error(
                                    res.error.getCode(errorCodeResolver),
                                    res.error.message,
                                    null
                                )
                                DebugLogger.e("$PLUGIN_TAG unsolve", res.error.message)
                            }
                        }
                    }
                } else {
                    result.error("-1", "unsolve Invalid Leak", null)
                    DebugLogger.e("$PLUGIN_TAG unsolve", "solveLeak Invalid Leak")
                }
            }

            AccountPrivacyMethods.GET_PERIODIC_CHECK -> {
                service.getPeriodicCheck { res ->
                    when (res) {
                        is com.lantavia.evrovio.sdk.core.EvroVioResponse.Success -> {
                            // Only status and interval are copied into the internal
                            // OPAccountPrivacyPeriodicCheck model before serialising, so other
                            // fields of the SDK response never reach the Dart side.
                            val json = moshi.adapter(OPAccountPrivacyPeriodicCheck::class.java)
                                .toJson(
                                    OPAccountPrivacyPeriodicCheck(
                                        res.response.status,
                                        res.response.interval
                                    )
                                )
                            // As with the account list, the reply is a JSON string that the Dart
                            // side must decode.
                            result.success(json)
                            DebugLogger.i("$PLUGIN_TAG getPeriodicCheck json: ", json.toString())
                        }
                        is com.lantavia.evrovio.sdk.core.EvroVioResponse.Error -> {
                            result.error(
                                res.error.getCode(errorCodeResolver),
                                res.error.message,
                                null
                            )
                            DebugLogger.e(
                                "$PLUGIN_TAG getPeriodicCheck error: ",
                                res.error.message
                            )
                        }
                    }
                }
            }

            AccountPrivacyMethods.SETUP_SCAN_COMPLETED_NOTIFICATION_SETTINGS -> {
                // A missing settings argument, or one that is not a map, gives null here, and
                // nothing is saved.
                val data = call.argument<Any>("settings") as? Map<*, *>

                if (data != null) {
                    // The settings are stored as JSON text built from the map, not as individual
                    // fields.
                    settingsService.saveAccountPrivacyScanCompletedNotificationSettings(
                        JSONObject(data).toString()
                    )
                }

                // Success is reported even when nothing was saved, so the caller cannot tell a
                // skipped save from a completed one.
                result.success(true)
            }
            else -> {
                // This covers enum values that have no branch above, giving the same result as
                // NOT_SUPPORTED.
                return false
            }
        }
        // Reached for every handled branch, including those whose reply is still pending in a
        // service callback.
        return true
    }
}
