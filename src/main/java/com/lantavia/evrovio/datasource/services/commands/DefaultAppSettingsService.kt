/*
 * Fetches default app settings from the cloud on an IO coroutine and hands them to a callback. The
 * request goes through ConnectApiService with the app ID as its only parameter, and the response
 * body is decoded into DefaultAppSettings by a Moshi copy whose three enum types fall back to
 * UNKNOWN. Any failure, from a missing response to a thrown exception, ends in onResult(null).
 */
package com.lantavia.evrovio.datasource.services.commands

import com.lantavia.evrovio.model.default_app_settings.DefaultAppSettings
import com.lantavia.evrovio.model.default_app_settings.EngagementCardType
import com.lantavia.evrovio.model.default_app_settings.ModuleType
import com.lantavia.evrovio.model.default_app_settings.StateType
import com.lantavia.evrovio.moshi.adapter.UnknownEnumMoshiJsonAdapter
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.FirebaseLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.ServiceCoroutineScope
import com.squareup.moshi.Moshi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Class to handle the default setting operation
 */
class DefaultAppSettingsService(
    private val moshi: Moshi,
    private val service: ConnectApiService,
    private val serviceCoroutineScope: ServiceCoroutineScope,
) {
    /**
     * Builds a new Moshi from the injected one on each call, so the shared instance is untouched,
     * and registers each of the three enum types with an adapter given UNKNOWN as its fallback
     * value.
     */
    private fun generateMoshiWithEnumFallback() = moshi.newBuilder()
        .add(
            EngagementCardType::class.java,
            UnknownEnumMoshiJsonAdapter.create(EngagementCardType::class.java, EngagementCardType.UNKNOWN),
        )
        .add(
            ModuleType::class.java,
            UnknownEnumMoshiJsonAdapter.create(ModuleType::class.java, ModuleType.UNKNOWN),
        )
        .add(
            StateType::class.java,
            UnknownEnumMoshiJsonAdapter.create(StateType::class.java, StateType.UNKNOWN),
        )
        .build()

    /**
     * Sends a cloud request with the getDefaults method
     *
     * @param onResult A function to be invoked with the result object of type DefaultAppSettings
     */
    fun getDefaultAppSettings(onResult: (DefaultAppSettings?) -> Unit) {
        // The request runs on Dispatchers.IO, so onResult is invoked on that background thread,
        // not the caller's.
        serviceCoroutineScope.launch(Dispatchers.IO) {
            try {
                // call the CC Connect Api with the following parameters

                service.request(
                    settings3.AppSettings.serverUrl,
                    "connect/default_app_settings",
                    "getDefaults",
                    JSONObject().run {
                        put("app_id", EvroVioProvider.appId)
                        this
                    },
                ) { response ->
                    DebugLogger.d(
                        "$PLUGIN_TAG cloudRequest",
                        "DefaultAppSettingsService getDefaultAppSettings response code: ${response?.httpResponseCode}, " +
                            "plainTextResponse: ${response?.plainTextResponse}",
                    )
                    // in case we have an error form getting the default settings, we can't parse them, so send a callback with a null value
                    if (response == null || response.httpResponseCode != 200 || response.resultResponse == null) {
                        // A missing response, any status other than 200 or an empty result body
                        // yields null; return@request leaves only the lambda.
                        onResult.invoke(null)
                        return@request
                    }
                    onResult.invoke(
                        generateMoshiWithEnumFallback().adapter(DefaultAppSettings::class.java)
                            .fromJson(response.resultResponse.toString()),
                    )
                }
            } catch (cause: Exception) {
                // Exceptions from the request, including a null app ID, and from JSON parsing are
                // logged, reported as non-fatal and turned into a null result.
                DebugLogger.e(PLUGIN_TAG, "getDefaultAppSettings error", cause)
                FirebaseLogger.trackNonFatal(cause)
                onResult.invoke(null)
            }
        }
    }
}
