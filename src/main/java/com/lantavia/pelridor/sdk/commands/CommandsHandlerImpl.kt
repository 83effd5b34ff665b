/*
 * Routes app-anomaly commands to AppAnomalyController or FeatureToggle, and keeps the module's
 * reported state in step with server feature flags. The code outside calls registerModuleListener
 * before initialize, which sets up the controller with the application context unless
 * BehavioralDetection is already initialized. After that, ModulesManager calls the listener for
 * feature updates and disposal. Every command handler follows the same path: compute a response,
 * log it on the command, then hand it synchronously to the command's callback. PelriDorState takes
 * a fresh snapshot of permissions, availability, toggle and exceptions whenever it is refreshed.
 */
package com.lantavia.pelridor.sdk.commands

import anomaly.AppAnomalyController
import anomaly.FeatureToggle
import app.rules.BehavioralDetection
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioSettings
import com.lantavia.evrovio.sdk.core.ModuleState
import com.lantavia.evrovio.sdk.core.ModulesManager
import org.json.JSONArray
import org.json.JSONObject

object CommandsHandlerImpl : CommandsHandler {
    /**
     * Only registerModuleListener sets this to true, and nothing here sets it back to false.
     */
    var isModuleInitialized = false
        private set

    val pelriDorState: ModuleState = PelriDorState()

    /**
     * ModulesManager receives this listener in registerModuleListener, and its getModuleState
     * returns the shared pelriDorState instance.
     */
    private val moduleListener = object : ModulesManager.ModuleListener {
        override fun getModuleState(): ModuleState = pelriDorState

        override fun eventReceived(event: Any) {
            super.eventReceived(event)
        }

        override fun onPushAuthoritiesChanged(oldAuthorities: String) {
            super.onPushAuthoritiesChanged(oldAuthorities)
        }

        override fun onFeaturesUpdated(features: Set<String>) {
            val isFeatureEnabled = features.contains("app_anomaly")
            // The listener acts only when the flag actually changes, so repeated updates with the
            // same set do nothing. For example, if the stored value is false and the features
            // include "app_anomaly", it stores true and then enables or calls disable(true)
            // depending on FeatureToggle. If "app_anomaly" is later removed, it calls
            // disable(false).
            if (EvroVioSettings.pelriDorState != isFeatureEnabled) {
                EvroVioSettings.pelriDorState = isFeatureEnabled
                if (isFeatureEnabled) {
                    if (FeatureToggle.isOn()) {
                        AppAnomalyController.enable()
                    } else {
                        AppAnomalyController.disable(true)
                    }
                } else {
                    AppAnomalyController.disable(false)
                }

                // The state update runs only after a flag change and after the enable or disable
                // call, so it sees the new setting.
                AppAnomalyController.updateState(EvroVioProvider.context)
            }
        }

        // Disposal disables the feature, resets the toggle and wipes the exception list, so
        // nothing from this session carries over.
        override fun dispose() {
            AppAnomalyController.disable(true)
            FeatureToggle.reset()
            clearBehavioralDetectionExceptions()
        }
    }

    fun clearBehavioralDetectionExceptions() {
        BehavioralDetection.clearExceptions(EvroVioProvider.context)
    }

    fun initialize() {
        // The guard stops a second call from running controller initialization again once
        // BehavioralDetection reports it is ready.
        if (!BehavioralDetection.isInitialized()) {
            AppAnomalyController.initialize(EvroVioProvider.context.applicationContext)
        }
    }

    fun registerModuleListener() {
        ModulesManager.registerListener(moduleListener)
        isModuleInitialized = true
    }

    /**
     * The when has a branch for each command type declared in CommandsHandler, and each branch
     * forwards to the matching handler.
     */
    override fun sendPelriDorCommand(cmd: APP_ANOMALY<*>) {
        when (cmd) {
            is APP_ANOMALY.CMD_IS_AVAILABLE            -> {
                isAvailable(cmd)
            }
            is APP_ANOMALY.CMD_GET_MISSING_PERMISSIONS -> {
                getMissingPermissions(cmd)
            }
            is APP_ANOMALY.CMD_ENABLE                  -> {
                enable(cmd)
            }
            is APP_ANOMALY.CMD_DISABLE                 -> {
                disable(cmd)
            }
            is APP_ANOMALY.CMD_IS_FEATURE_ON           -> {
                isFeatureOn(cmd)
            }
            is APP_ANOMALY.CMD_ADD_EXCEPTION           -> {
                addException(cmd)
            }
            is APP_ANOMALY.CMD_REMOVE_EXCEPTION        -> {
                removeException(cmd)
            }
            is APP_ANOMALY.CMD_GET_EXCEPTIONS          -> {
                getExceptions(cmd)
            }
        }
    }

    override fun isAvailable(cmd: APP_ANOMALY.CMD_IS_AVAILABLE) {
        // The controller returns a plain value here, so it is wrapped in Success. The other
        // handlers pass through the controller's own response, errors included.
        val res = EvroVioResponse.Success(AppAnomalyController.isAvailable())
        cmd.log(res)
        cmd.callback.invoke(res)
    }

    override fun getMissingPermissions(cmd: APP_ANOMALY.CMD_GET_MISSING_PERMISSIONS) {
        val res = AppAnomalyController.getMissingPermissions()
        cmd.log(res)
        cmd.callback.invoke(res)
    }

    override fun enable(cmd: APP_ANOMALY.CMD_ENABLE) {
        val res = AppAnomalyController.enable()
        cmd.log(res)
        cmd.callback.invoke(res)
    }

    override fun disable(cmd: APP_ANOMALY.CMD_DISABLE) {
        // Passing true matches what dispose does. onFeaturesUpdated passes false only when the
        // server flag has been removed.
        val res = AppAnomalyController.disable(true)
        cmd.log(res)
        cmd.callback.invoke(res)
    }

    override fun isFeatureOn(cmd: APP_ANOMALY.CMD_IS_FEATURE_ON) {
        // This reads the local FeatureToggle, not the server flag stored in EvroVioSettings.
        val res = EvroVioResponse.Success(FeatureToggle.isOn())
        cmd.log(res)
        cmd.callback.invoke(res)
    }

    override fun addException(cmd: APP_ANOMALY.CMD_ADD_EXCEPTION) {
        val res = AppAnomalyController.addException(cmd.packageName)
        cmd.log(res)
        cmd.callback.invoke(res)
    }

    override fun removeException(cmd: APP_ANOMALY.CMD_REMOVE_EXCEPTION) {
        val res = AppAnomalyController.removeException(cmd.packageName)
        cmd.log(res)
        cmd.callback.invoke(res)
    }

    override fun getExceptions(cmd: APP_ANOMALY.CMD_GET_EXCEPTIONS) {
        val res = AppAnomalyController.getExceptions()
        cmd.log(res)
        cmd.callback.invoke(res)
    }

    /**
     * This snapshot is rebuilt fully on each refreshState, and toJson adds the exception list to
     * the base JSON.
     */
    class PelriDorState : ModuleState("PelriDor", "6.0.2") {
        private val whitelistedApplications = LinkedHashSet<String>()

        override fun refreshState() {
            val missingPermsResult = AppAnomalyController.getMissingPermissions()

            // When the query fails, accessibility is reported as missing
            val missingPerms = if (missingPermsResult is EvroVioResponse.Success) {
                missingPermsResult.response
            } else {
                listOf(PelriDorPermission.ACCESSIBILITY)
            }

            // Every enum entry gets an explicit value. For example, if the missing list is
            // [ACCESSIBILITY], that entry is stored as false, and any entry not in the list is
            // stored as true.
            for (perm in PelriDorPermission.entries) {
                if (missingPerms.contains(perm)) {
                    permissionStates[perm] = false
                } else {
                    permissionStates[perm] = true
                }
            }

            configurationSettings["is_feature_available"] =
                ConfigValue.BooleanValue(AppAnomalyController.isAvailable())
            configurationSettings["is_feature_on"] =
                ConfigValue.BooleanValue(FeatureToggle.isOn())

            // The set is cleared before refilling so that removed exceptions do not linger. If the
            // query fails, the set stays empty.
            whitelistedApplications.clear()
            val getExceptions: EvroVioResponse<List<String>, PelriDorError> =
                AppAnomalyController.getExceptions()
            val exceptionsList = if (getExceptions is EvroVioResponse.Success) {
                getExceptions.response
            } else {
                listOf()
            }

            whitelistedApplications.addAll(exceptionsList)
        }

        override fun toJson(): JSONObject {
            val exceptionsArray = JSONArray()
            for (uid in whitelistedApplications) {
                exceptionsArray.put(uid)
            }

            return super.toJson().apply {
                // When there are no exceptions, the "whitelisted_applications" key is left out
                // entirely rather than written as an empty array.
                if (exceptionsArray.length() > 0) {
                    put(
                        "whitelisted_applications", exceptionsArray
                    )
                }
            }
        }
    }
}
