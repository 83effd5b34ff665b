/*
 * Turns chat-protection commands into synchronous calls on BelbeDexManager or BelbeDexPrefs, and
 * keeps a module state that a ModulesManager listener can report. Each command's response is first
 * logged on the command and then passed to its callback, on the caller's thread. initialize brings
 * the SDK up and restores alert registration from the stored status. The listener follows
 * feature-set updates by storing the new flag in EvroVioSettings and switching protection on or
 * off. BelbeDexState collects permissions, availability, the stored on flag and the allowed URLs
 * in refreshState, and toJson outputs what the last refresh cached.
 */
package com.lantavia.belbedex.sdk.commands

import belbedex.BelbeDexManager
import belbedex.BelbeDexPrefs

import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioSettings
import com.lantavia.evrovio.sdk.core.ModuleState
import com.lantavia.evrovio.sdk.core.ModulesManager

import app.diagnostics.SdkLogger

import app.tormedor.ZenlaVexHelper

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object CommandsHandlerImpl : CommandsHandler {

    /**
     * Set to true only at the end of initialize, and nothing here sets it back, so it stays false
     * if an earlier step throws.
     */
    var isModuleInitialized: Boolean = false
        private set
    val belbeDexState: ModuleState = BelbeDexState()

    fun initialize() {
        // The SDK is started only when its service is not already running, so a second initialize
        // does not start it again.
        if (!ZenlaVexHelper.isServiceRunning()) {
            with(BelbeDexManager) {
                initZenlaVexSdk(EvroVioProvider.context.applicationContext)
            }
        }

        // The alert listener lives only in this process, so after a cold start it is registered
        // again whenever the stored status says protection is on.
        if (BelbeDexPrefs.migrateLegacyState()) {
            BelbeDexManager.registerAlerts()
        }

        isModuleInitialized = true
    }

    fun registerModuleListener() {
        // The listener calls BelbeDexManager directly and does not check isModuleInitialized.
        ModulesManager.registerListener(moduleListener)
    }


    override fun sendBelbeDexCommand(cmd: CHAT_PROTECTION<*>) {
        // Each branch hands off to its send method, and every one of those logs the response
        // before invoking the callback.
        when (cmd) {
            is CHAT_PROTECTION.CMD_IS_AVAILABLE -> sendIsAvailableCommand(cmd)
            is CHAT_PROTECTION.CMD_GET_MISSING_PERMISSIONS -> sendGetMissingPermissionsCommand(
                    cmd
            )
            is CHAT_PROTECTION.CMD_START -> sendStartCommand(cmd)
            is CHAT_PROTECTION.CMD_STOP -> sendStopCommand(cmd)
            is CHAT_PROTECTION.CMD_IS_FEATURE_ON -> sendIsFeatureOnCommand(cmd)
            is CHAT_PROTECTION.CMD_ADD_EXCEPTION -> sendAddExceptionCommand(cmd)
            is CHAT_PROTECTION.CMD_REMOVE_EXCEPTION -> sendRemoveExceptionCommand(cmd)
            is CHAT_PROTECTION.CMD_GET_EXCEPTIONS -> sendGetExceptionsCommand(cmd)
        }
    }

    override fun sendIsAvailableCommand(cmd: CHAT_PROTECTION.CMD_IS_AVAILABLE) {
        with(cmd) {
            // Logging comes before the callback, so the response is recorded even if the callback
            // throws.
            BelbeDexManager.isAvailable().also { response ->
                cmd.log(response)
            }.also { response ->
                callback.invoke(response)
            }
        }
    }

    override fun sendGetMissingPermissionsCommand(cmd: CHAT_PROTECTION.CMD_GET_MISSING_PERMISSIONS) {
        with(cmd) {
            BelbeDexManager.getMissingPermissions().also { response ->
                cmd.log(response)
            }.also { response ->
                callback.invoke(response)
            }
        }
    }

    override fun sendStartCommand(cmd: CHAT_PROTECTION.CMD_START) {
        with(cmd) {
            BelbeDexManager.enableBelbeDex().also { response ->
                cmd.log(response)
            }.also { response ->
                callback.invoke(response)
            }
        }
    }

    override fun sendStopCommand(cmd: CHAT_PROTECTION.CMD_STOP) {
        with(cmd) {
            // Passes true, like the listener when the feature is present but the stored status is
            // off; only feature removal passes false.
            BelbeDexManager.disableBelbeDex(true)
                .also { response ->
                    cmd.log(response)
                }.also { response ->
                    callback.invoke(response)
                }
        }
    }

    override fun sendIsFeatureOnCommand(cmd: CHAT_PROTECTION.CMD_IS_FEATURE_ON) {
        with(cmd) {
            // Reads the stored status instead of asking the manager, so this response is always
            // Success.
            val isEnabled = BelbeDexPrefs.migrateLegacyState()
            EvroVioResponse.Success(isEnabled).also { response ->
                cmd.log(response)
            }.also { response -> callback.invoke(response) }
        }
    }

    override fun sendAddExceptionCommand(cmd: CHAT_PROTECTION.CMD_ADD_EXCEPTION) {
        with(cmd) {
            BelbeDexManager.allowUrl(url).also { response ->
                cmd.log(response)
            }.also { response ->
                callback.invoke(response)
            }

        }
    }

    override fun sendRemoveExceptionCommand(cmd: CHAT_PROTECTION.CMD_REMOVE_EXCEPTION) {
        with(cmd) {
            BelbeDexManager.revokeUrl(url).also { response ->
                cmd.log(response)
            }.also { response ->
                callback.invoke(response)
            }
        }
    }

    override fun sendGetExceptionsCommand(cmd: CHAT_PROTECTION.CMD_GET_EXCEPTIONS) {
        with(cmd) {
            BelbeDexManager.getAllowedUrls().also { response ->
                cmd.log(response)
            }.also { response ->
                callback.invoke(response)
            }
        }
    }

    private val moduleListener = object : ModulesManager.ModuleListener {

        override fun getModuleState(): ModuleState {
            return belbeDexState
        }

        // Protection is disabled first, and then the stored preferences and the manager state are
        // cleared.
        override fun dispose() {
            with(BelbeDexManager) {
                disableBelbeDex(true)
                BelbeDexPrefs.clearPreferences()
                clearState()
            }
        }

        override fun onFeaturesUpdated(features: Set<String>) {
            // The presence of this exact key in the feature set decides whether the feature is on.
            val hasBelbeDexFeature = features.contains("chat_protection")
            val isEnabled = EvroVioSettings.belbeDexState
            SdkLogger.debugWithTag(
                    "CHAT_PROTECTION",
                    "onFeaturesUpdated: $features ; EvroVioSettings.getBelbeDexState()=$isEnabled"
            )
            // Acts only on a change, so repeated identical updates do nothing; e.g. stored false
            // with "chat_protection" present stores true and then enables or disables by the
            // stored status.
            if (hasBelbeDexFeature != EvroVioSettings.belbeDexState) {
                EvroVioSettings.belbeDexState = hasBelbeDexFeature
                if (hasBelbeDexFeature) {
                    val isShieldOn = BelbeDexPrefs.migrateLegacyState()
                    if (isShieldOn) {
                        BelbeDexManager.enableBelbeDex()
                    } else {
                        BelbeDexManager.disableBelbeDex(true)
                    }
                } else {
                    // When the feature is removed, protection is disabled with false whatever the
                    // stored status says.
                    BelbeDexManager.disableBelbeDex(false)
                }
                // Telemetry metadata is refreshed only when the flag actually changes.
                BelbeDexManager.setTelemetryMetadata(EvroVioProvider.context)
            }
        }
    }

    internal class BelbeDexState :
        ModuleState("BelbeDex", "6.0.2") {

        /**
         * Filled by refreshState and read by toJson, so the JSON shows the last refresh.
         */
        private val whitelistedUrls = mutableSetOf<String>()

        override fun refreshState() {
            // When the lookup fails, the accessibility permission counts as missing
            val missingPermissions = BelbeDexManager.getMissingPermissions().let { response ->
                if (response is EvroVioResponse.Success) response.response
                else listOf(BelbeDexPermission.ACCESSIBILITY)
            }

            val belbeDexPermissions = BelbeDexPermission.entries

            for (permission in belbeDexPermissions) {
                // Every entry gets a value, true when it is absent from the missing list; e.g.
                // missing [ACCESSIBILITY] gives ACCESSIBILITY false and all others true.
                permissionStates[permission] = !missingPermissions.contains(permission)
            }

            configurationSettings["is_feature_available"] =
                ConfigValue.BooleanValue(
                        BelbeDexManager.isAvailable().let { response ->
                            if (response is EvroVioResponse.Success) response.response else false
                        }
                )

            configurationSettings["is_feature_on"] =
                ConfigValue.BooleanValue(BelbeDexPrefs.migrateLegacyState())

            with(whitelistedUrls) {
                // Cleared before refilling so revoked URLs drop out; a failed lookup leaves the
                // set empty.
                clear()
                addAll(BelbeDexManager.getAllowedUrls().let { response ->
                    if (response is EvroVioResponse.Success) response.response else emptyList()
                })
            }
        }

        @Throws(JSONException::class)
        override fun toJson(): JSONObject {
            val json = super.toJson()
            val urls = JSONArray().apply {
                for (url in whitelistedUrls) {
                    put(url)
                }
            }

            // The key is left out when the list is empty, which also happens after a failed
            // lookup.
            if (urls.length() > 0) {
                json.put("whitelisted_urls", urls)
            }

            return json
        }
    }
}
