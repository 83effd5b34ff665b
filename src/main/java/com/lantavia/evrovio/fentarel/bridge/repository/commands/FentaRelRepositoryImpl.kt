/*
 * Routes Flutter method-channel calls for web protection to the protection service and turns each
 * callback response into a reply on the channel. resolveMethodCall maps the call name to a
 * FentaRelMethods value and reads arguments, falling back to defaults when they are absent or of
 * the wrong type. It then calls a callback-based service method and replies from inside that
 * callback. Errors become a code resolved through errorCodeResolver plus the error message. Moshi
 * converts whitelist domains between JSON strings and WhitelistedDomain objects, and one settings
 * case writes to settingsService instead of the protection service.
 */
package com.lantavia.evrovio.fentarel.bridge.repository.commands

import android.app.Activity
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.FentaRelSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.model.error.FentaRelErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.FentaRelRepository
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.method.commands.FentaRelMethods
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.webprotectiondns.sdk.commands.PauseStatus
import com.lantavia.webprotectiondns.sdk.commands.WhitelistedDomain
import org.json.JSONObject
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import fentarel.FentaRelApi
import java.io.IOException

/**
 * The service performs the protection operations, and settingsService only stores the settings
 * JSON. Moshi decodes incoming whitelist entries and encodes outgoing lists. The resolver turns
 * service errors into channel error codes.
 */
internal class FentaRelRepositoryImpl(
    private val service: FentaRelApi,
    private val settingsService: FentaRelSettingsService,
    private val moshi: Moshi,
    private val errorCodeResolver: FentaRelErrorCodeResolver,
) : FentaRelRepository {
    /**
     * IOException can escape from Moshi's fromJson in the whitelist-add branch, and it is thrown
     * before any reply is sent for that call.
     */
    @Throws(IOException::class)
    override fun resolveMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: Activity?,
    ): Boolean {
        // A name that maps to NOT_SUPPORTED returns false right away, so the caller can hand the
        // call to another handler.
        val method = FentaRelMethods.fromString(call.method)

        // IF NOT SUPPORTED RETURN FALSE
        if (method === FentaRelMethods.NOT_SUPPORTED) return false

        // The else branch returns false for any enum value without its own branch, so a new
        // constant added without a branch makes calls unhandled instead of failing.
        when (method) {
            FentaRelMethods.GET_WEB_PROTECTION_STATUS_ANDROID -> {
                // The reply is sent inside the callback, so it can arrive after resolveMethodCall
                // has already returned true.
                service.getProtectionStatus { evroVioResponse ->
                    when (evroVioResponse) {
                        is EvroVioResponse.Success -> {
                            // The status value's name is sent, so Dart receives a plain string
                            // instead of an object.
                            result.success(evroVioResponse.response.name)
                        }

                        is EvroVioResponse.Error -> {
                            // The error code comes from getCode with the shared resolver, the
                            // message is passed through and details are always null; every other
                            // error branch follows this same pattern.
                            result.error(evroVioResponse.error.getCode(errorCodeResolver), evroVioResponse.error.message, null)
                        }
                    }
                }
            }
            FentaRelMethods.START_WEB_PROTECTION -> {
                service.startProtection { evroVioResponse ->
                    when (evroVioResponse) {
                        is EvroVioResponse.Success -> {
                            // Success replies true whatever the response holds.
                            result.success(true)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(evroVioResponse.error.getCode(errorCodeResolver), evroVioResponse.error.message, null)
                        }
                    }
                }
            }
            FentaRelMethods.STOP_WEB_PROTECTION -> {
                service.stopProtection { evroVioResponse ->
                    when (evroVioResponse) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(evroVioResponse.error.getCode(errorCodeResolver), evroVioResponse.error.message, null)
                        }
                    }
                }
            }
            FentaRelMethods.PAUSE_WEB_PROTECTION -> {
                service.pauseProtection { evroVioResponse ->
                    when (evroVioResponse) {
                        is EvroVioResponse.Success -> {
                            // A successful response still replies false unless the status equals
                            // PAUSED, so Dart sees a boolean rather than an error for other
                            // statuses.
                            result.success(evroVioResponse.response == PauseStatus.PAUSED)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(evroVioResponse.error.getCode(errorCodeResolver), evroVioResponse.error.message, null)
                        }
                    }
                }
            }
            FentaRelMethods.GET_THREATS -> {
                // The safe cast means a missing or non-Int count becomes 0. The Flutter standard
                // codec delivers integers too large for 32 bits as Long, so such a value also
                // falls back to 0.
                val count = call.argument<Any>("count") as? Int ?: 0
                // Missing dates are passed as null here, unlike the scan-report branch, which
                // substitutes an empty string.
                val fromDate: String? = call.argument<Any>("fromDate") as? String
                val toDate: String? = call.argument<Any>("toDate") as? String
                service.getThreats(count, fromDate, toDate) { evroVioResponse ->
                    when (evroVioResponse) {
                        is EvroVioResponse.Success -> {
                            // What Dart receives is whatever the response type's toString
                            // produces.
                            result.success(evroVioResponse.response.toString())
                        }

                        is EvroVioResponse.Error -> {
                            result.error(evroVioResponse.error.getCode(errorCodeResolver), evroVioResponse.error.message, null)
                        }
                    }
                }
            }
            FentaRelMethods.GET_SCAN_REPORT -> {
                // Missing or non-String dates become an empty string before they reach the
                // service.
                val fromDate = call.argument<Any>("fromDate") as? String ?: ""
                val toDate = call.argument<Any>("toDate") as? String ?: ""
                service.getScanReport(fromDate, toDate) { evroVioResponse ->
                    when (evroVioResponse) {
                        is EvroVioResponse.Success -> {
                            result.success(evroVioResponse.response.toString())
                        }

                        is EvroVioResponse.Error -> {
                            result.error(evroVioResponse.error.getCode(errorCodeResolver), evroVioResponse.error.message, null)
                        }
                    }
                }
            }
            FentaRelMethods.GET_TOP_CATEGORIES -> {
                // date falls back to an empty string and limit to 0 when absent or of the wrong
                // type.
                val date = call.argument<Any>("date") as? String ?: ""
                val limit = call.argument<Any>("limit") as? Int ?: 0
                service.getTopCategories(date, limit) { evroVioResponse ->
                    when (evroVioResponse) {
                        is EvroVioResponse.Success -> {
                            result.success(evroVioResponse.response.toString())
                        }

                        is EvroVioResponse.Error -> {
                            result.error(evroVioResponse.error.getCode(errorCodeResolver), evroVioResponse.error.message, null)
                        }
                    }
                }
            }
            FentaRelMethods.ADD_WHITELIST_DOMAINS -> {
                // The unchecked cast only verifies that the value is a List. A non-String element
                // fails later, inside fromJson, with a ClassCastException.
                @Suppress("UNCHECKED_CAST")
                val domainsJson: List<String> =
                    call.argument<Any>("domains") as? List<String> ?: emptyList()

                // Each string is decoded as a separate JSON object. Entries that decode to null,
                // such as the literal "null", are dropped by mapNotNull, so ["null", "{...}"]
                // yields at most one domain.
                val domains: List<WhitelistedDomain> =
                    domainsJson
                        .mapNotNull { domainJson ->
                            moshi
                                .adapter(WhitelistedDomain::class.java)
                                .fromJson(domainJson)
                        }

                // Duplicates, as judged by WhitelistedDomain equality, collapse before the set
                // reaches the service.
                service.addWhitelistDomains(domains.toSet()) { evroVioResponse ->
                    when (evroVioResponse) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(evroVioResponse.error.getCode(errorCodeResolver), evroVioResponse.error.message, null)
                        }
                    }
                }
            }
            FentaRelMethods.GET_WHITELIST_DOMAINS -> {
                service.getWhitelistDomains { evroVioResponse ->
                    when (evroVioResponse) {
                        is EvroVioResponse.Success -> {
                            // The adapter is built for a list of nullable WhitelistedDomain, with
                            // the element type given explicitly because the generic type is erased
                            // at runtime.
                            val adapter =
                                moshi.adapter<List<WhitelistedDomain?>?>(
                                    Types.newParameterizedType(
                                        MutableList::class.java,
                                        WhitelistedDomain::class.java,
                                    ),
                                )
                            // Each returned entry is rebuilt as a WhitelistedDomain from its
                            // domain and timeout, and the list is encoded into one JSON array
                            // string.
                            val resultAdapter =
                                adapter.toJson(
                                    evroVioResponse.response.map { domain ->
                                        WhitelistedDomain(domain.domain, domain.timeout)
                                    },
                                )
                            // Dart receives a JSON string and must decode it itself.
                            result.success(resultAdapter)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(evroVioResponse.error.getCode(errorCodeResolver), evroVioResponse.error.message, null)
                        }
                    }
                }
            }
            FentaRelMethods.REMOVE_WHITELIST_DOMAINS -> {
                @Suppress("UNCHECKED_CAST")
                val domains: List<String> =
                    call.argument<Any>("domains") as? List<String> ?: emptyList()

                // Removal takes plain domain strings, not the JSON objects that adding expects.
                service.removeWhitelistDomains(domains.toSet()) { evroVioResponse ->
                    when (evroVioResponse) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(evroVioResponse.error.getCode(errorCodeResolver), evroVioResponse.error.message, null)
                        }
                    }
                }
            }
            FentaRelMethods.SETUP_ANDROID_WEB_PROTECTION_FEATURE_SETTINGS -> {
                // A missing or non-Map settings argument skips saving entirely.
                val settings = call.argument<Any>("settings") as? Map<*, *>
                settings?.let {
                    // JSONObject converts the map, including nested maps and lists, into one JSON
                    // string for storage.
                    val settingsString = JSONObject(settings).toString()
                    settingsService.saveFentaRelFeatureSettings(settingsString)
                }
                // Replies true even when nothing was saved, because this sits outside the let
                // block.
                result.success(true)
            }
            FentaRelMethods.REQUEST_VPN_PERMISSION -> {
                // Without an Activity the service is never called, and Dart gets false instead of
                // an error.
                if (activity == null) {
                    result.success(false)
                } else {
                    service.requestVpnPermission(activity) {
                        when (it) {
                            is EvroVioResponse.Success -> {
                                result.success(true)
                                // Logging happens after the reply has been sent.
                                DebugLogger.i("$PLUGIN_TAG $method", "$method successful")
                            }

                            is EvroVioResponse.Error -> {
                                result.error(it.error.getCode(errorCodeResolver), it.error.message, null)
                                DebugLogger.e("$PLUGIN_TAG $method", it.error.message)
                            }
                        }
                    }
                }
            }
            FentaRelMethods.CHECK_PROFILE_INSTALLED -> {
                service.checkProfileInstalled {
                    when (it) {
                        is EvroVioResponse.Success -> {
                            // The response is passed to the channel unchanged, so its type must be
                            // one the Flutter codec can encode.
                            result.success(it.response)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(it.error.getCode(errorCodeResolver), it.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG $method", it.error.message)
                        }
                    }
                }
            }
            FentaRelMethods.ADD_EXCLUDED_APPS -> {
                @Suppress("UNCHECKED_CAST")
                val packageNames: List<String> = call.argument<Any>("packageNames") as? List<String> ?: emptyList()
                service.addExcludedApps(packageNames.toSet()) {
                    when (it) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                            DebugLogger.i("$PLUGIN_TAG $method", "$method successful")
                        }

                        is EvroVioResponse.Error -> {
                            result.error(it.error.getCode(errorCodeResolver), it.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG $method", it.error.message)
                        }
                    }
                }
            }
            // The argument name and parsing match the add branch, so both can be driven by the
            // same Dart list.
            FentaRelMethods.REMOVE_EXCLUDED_APPS -> {
                @Suppress("UNCHECKED_CAST")
                val packageNames: List<String> = call.argument<Any>("packageNames") as? List<String> ?: emptyList()
                service.removeExcludedApps(packageNames.toSet()) {
                    when (it) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                            DebugLogger.i("$PLUGIN_TAG $method", "$method successful")
                        }

                        is EvroVioResponse.Error -> {
                            result.error(it.error.getCode(errorCodeResolver), it.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG $method", it.error.message)
                        }
                    }
                }
            }
            FentaRelMethods.GET_EXCLUDED_APPS -> {
                service.getExcludedApps {
                    when (it) {
                        is EvroVioResponse.Success -> {
                            // This adapter encodes a list of package names, with the element type
                            // given explicitly for the erased generic.
                            val adapter =
                                moshi.adapter<List<String>>(
                                    Types.newParameterizedType(
                                        MutableList::class.java,
                                        String::class.java,
                                    ),
                                )
                            // The identity map copies the response into a List, and the output is
                            // a JSON array string such as ["com.example.app"].
                            val resultAdapter =
                                adapter.toJson(it.response.map { packageName -> packageName })
                            result.success(resultAdapter)
                            // The full JSON is logged, so the log grows with the number of
                            // excluded apps.
                            DebugLogger.i("$PLUGIN_TAG $method", "excludedAppsJson: $resultAdapter")
                        }

                        is EvroVioResponse.Error -> {
                            result.error(it.error.getCode(errorCodeResolver), it.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG $method", it.error.message)
                        }
                    }
                }
            }
            else -> return false
        }
        // true means the call was claimed; the actual reply is sent by the service callback.
        return true
    }
}
