/*
 * Fetches the subscription list from a cloud "list" call on the "connect/subscription" service,
 * caches the raw JSON body in encrypted preferences, and falls back to that cache when the call
 * fails. listSubscriptions hands back the raw string together with an Exception.
 * listParsedSubscriptions either parses the cache at once or goes through listSubscriptions on an
 * IO coroutine. Parsing takes the "result" array into Subscription objects, with a fallback
 * adapter registered for SubscriptionStatus. Every cache method uses one preference key, which
 * clearCachedSubscriptions resets.
 */
package com.lantavia.evrovio.datasource.services.commands

import com.bd.android.shared.cloudcom.BdMelnoRexResponse
import com.lantavia.evrovio.model.subscriptions.Subscription
import com.lantavia.evrovio.moshi.adapter.UnknownEnumMoshiJsonAdapter
import com.lantavia.evrovio.sdk.melnorex.SubscriptionStatus
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.EncryptedSharedPreferencesHelper
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.ServiceCoroutineScope
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import settings3.AppSettings

class SubscriptionsService(
    private val moshi: Moshi,
    private val service: ConnectApiService,
    private val encryptedSharedPreferencesHelper: EncryptedSharedPreferencesHelper,
    private val serviceCoroutineScope: ServiceCoroutineScope
) {

    /**
     * Stores the raw successful body under the shared key. A write failure is logged and
     * swallowed, so the caller still receives the fresh response.
     */
    private fun cacheSubscriptionsResponse(apiResponse: String) {
        try {
            encryptedSharedPreferencesHelper.saveStringValueForKey(
                key = "list_subscriptions_feature_settings",
                value = apiResponse
            )
        } catch (e: Exception) {
            DebugLogger.e(PLUGIN_TAG, "Failure cacheSubscriptionsResponse", e)
        }
    }

    /**
     * Builds a new Moshi from the injected one, leaving the injected instance unchanged. It
     * registers UnknownEnumMoshiJsonAdapter for SubscriptionStatus with NOT_ACTIVE as the fallback
     * value.
     */
    private fun generateMoshiWithEnumFallback(): Moshi =
        moshi
            .newBuilder()
            .add(
                SubscriptionStatus::class.java,
                UnknownEnumMoshiJsonAdapter.create(
                    SubscriptionStatus::class.java,
                    SubscriptionStatus.NOT_ACTIVE
                )
            ).build()

    private fun parseRawListSubscriptionsResponse(rawResponse: String?): List<Subscription> {
        // A null or "" string, as from a missing cache, yields an empty list instead of a JSON
        // error. A blank but non-empty string still reaches JSONObject.
        if (rawResponse.isNullOrEmpty()) return emptyList()

        // Expects a top-level object such as {"result":[...]}, and getJSONArray throws
        // JSONException when "result" is missing. Only this array is re-serialised and handed to
        // Moshi.
        val resultArray = JSONObject(rawResponse).getJSONArray("result")

        val listType =
            Types.newParameterizedType(List::class.java, Subscription::class.java)
        val listAdapter = generateMoshiWithEnumFallback().adapter<List<Subscription>>(listType)

        // A literal JSON null decodes to null, which is turned into an empty list here.
        return listAdapter.fromJson(resultArray.toString()) ?: emptyList()
    }

    /**
     * Read errors are logged and mapped to null, which the parse and fallback paths treat as "no
     * cache".
     */
    private fun retrieveCachedListSubscriptions(): String? =
        try {
            encryptedSharedPreferencesHelper.getStringValueForKey(
                key = "list_subscriptions_feature_settings"
            )
        } catch (e: Exception) {
            DebugLogger.e(PLUGIN_TAG, "Failure cacheSubscriptionsResponse", e)
            null
        }


    /**
     * After this, fromCache reads return an empty list, and failed cloud requests report "Error no
     * cache available".
     */
    fun clearCachedSubscriptions() {
        encryptedSharedPreferencesHelper.resetValueForKey(
            key = "list_subscriptions_feature_settings"
        )

    }

    /**
     * Parses the subscriptions, either from the cache or from a cloud request, and passes them to [onResult].
     */
    fun listParsedSubscriptions(fromCache: Boolean = false, onResult: (List<Subscription>) -> Unit) {
        // The cache path runs synchronously on the caller's thread and calls onResult before
        // returning.
        if(fromCache) {
            // Parse the cached subscriptions
            val parsedList = parseRawListSubscriptionsResponse(retrieveCachedListSubscriptions())
            onResult(parsedList)
        } else {
            // Launch an IO coroutine to make the cloud request
            serviceCoroutineScope.launch(Dispatchers.IO) {
                // listSubscriptions launches its own IO coroutine, so this outer coroutine ends
                // soon after the call. The callback parses whatever string comes back, which may
                // be the cached copy after a failure. The Exception in the pair is not inspected
                // here.
                listSubscriptions { response ->
                    val parsedList = parseRawListSubscriptionsResponse(response.first)
                    DebugLogger.i(
                        "$PLUGIN_TAG listParsedSubscriptions with cloud request",
                        "response list $parsedList"
                    )
                    onResult(parsedList)
                }
            }
        }
    }

    /**
     * Passes the list of subscriptions as a raw JSON String to [onResult], falling back to the cached one on error.
     */
    fun listSubscriptions(
        onResult: (Pair<String?, Exception?>) -> Unit
    ) {

        val commandOperation = "list"
        // The list operation is sent with an empty params object.
        val params = JSONObject()

        serviceCoroutineScope.launch(Dispatchers.IO) {
            try {
                // The response arrives in the trailing callback. The surrounding catch sees only
                // exceptions thrown synchronously by request itself.
                service.request(
                    host = AppSettings.serverUrl,
                    service = "connect/subscription",
                    method = commandOperation,
                    params = params,
                ) { bdMelnoRexResponse: BdMelnoRexResponse? ->

                    var subscriptionsResponse: String? = null
                    var errorMessage: String? = null

                    DebugLogger.i(
                        "$PLUGIN_TAG listSubscriptions cloud request",
                        "response code: ${bdMelnoRexResponse?.httpResponseCode}, plainTextResponse: ${bdMelnoRexResponse?.plainTextResponse}"
                    )

                    // There are three outcomes: a null response, HTTP 200, or any other status
                    // code.
                    bdMelnoRexResponse?.let { response ->
                        when (response.httpResponseCode) {
                            HttpURLConnection.HTTP_OK -> {
                                // A 200 with a body caches it and returns it. A 200 without a body
                                // builds the message from the JSON-RPC error code.
                                if (bdMelnoRexResponse.plainTextResponse != null) {
                                    cacheSubscriptionsResponse(
                                        apiResponse = response.plainTextResponse
                                    )
                                    subscriptionsResponse = bdMelnoRexResponse.plainTextResponse
                                } else {
                                    errorMessage =
                                        "Error code " + response.errorCodeFromJsonRPC
                                }
                            }
                            else -> errorMessage =
                                "HTTP error code " + bdMelnoRexResponse.httpResponseCode
                        }
                    } ?: run {
                        // A null response gets a fixed error message and then goes through the
                        // cache fallback below.
                        errorMessage =
                            "Error code -152"
                    }

                    // If result is null and there is an error - return cached subscriptions
                    if (subscriptionsResponse == null && errorMessage != null) {
                        // For example, an HTTP 500 with a cached body delivers the cached JSON
                        // plus "HTTP error code 500". If the cache is null or blank, the message
                        // is overwritten so the caller can tell that no fallback data exists.
                        subscriptionsResponse = retrieveCachedListSubscriptions()

                        if (subscriptionsResponse.isNullOrBlank())
                            errorMessage =
                                "Error no cache available"

                    }

                    // The second element is a non-null Exception even on success, because
                    // errorMessage is then null. Callers must look at the first element for data.
                    onResult(
                        Pair(
                            subscriptionsResponse,
                            Exception(errorMessage)
                        )
                    )

                }

            } catch (ex: Exception) {
                DebugLogger.e(PLUGIN_TAG, "getDefaultAppSettings error", ex)

                // A thrown exception takes the same cache fallback as callback errors, with its
                // message prefixed by "Error: ".
                var errorMessage = "Error: " + ex.message

                val cachedResponse = retrieveCachedListSubscriptions()

                if (cachedResponse.isNullOrBlank())
                    errorMessage = "Error no cache available"

                onResult(
                    Pair(
                        cachedResponse,
                        Exception(errorMessage)
                    )
                )
            }
        }
    }

}
