package com.lantavia.evrovio.sdk.core

import com.bd.android.shared.logging.ErrorLogging
import org.json.JSONException
import org.json.JSONObject

/**
 * moduleName prefixes error log lines and is the sort key in ModulesManager.getModulesState.
 */
abstract class ModuleState(
    val moduleName: String,
    val moduleVersion: String,
) {
    /**
     * Map of permission states for the module.
     * Each entry holds the ModulePermission declaring the required keys and description,
     * and a boolean indicating whether the permission is currently granted.
     */
    val permissionStates: MutableMap<ModulePermission, Boolean> = mutableMapOf()

    /**
     * Map of configuration settings for the module.
     * Each entry holds a setting name (display name) and its current [ConfigValue].
     */
    val configurationSettings: MutableMap<String, ConfigValue> = mutableMapOf()

    /**
     * Writes nothing unless error logging is enabled for this module's name.
     */
    open fun logError(message: String) {
        if (ErrorLogging.isLoggingEnabled(moduleName)) {
            ErrorLogging.logToFile("[$moduleName]$message")
        }
    }

    /**
     * ModulesManager.getModulesState calls this before handing the state out, so it should bring
     * both maps up to date.
     */
    abstract fun refreshState()

    /**
     * Returns a JSONObject representation of the module state.
     * Uses module_name, module_version, permissions, configuration keys.
     */
    @Throws(JSONException::class)
    open fun toJson(): JSONObject = JSONObject().apply {
        // The "permissions" and "configuration" keys are left out entirely when their maps are
        // empty.
        put("module_name", moduleName)
        put("module_version", moduleVersion)

        if (permissionStates.isNotEmpty()) {
            val permissionsJson = JSONObject()
            // Enum permissions are keyed by constant name, others by class simple name. Two
            // non-enum permissions of one class share a key, and the later one replaces the
            // earlier.
            permissionStates.forEach { (permission, granted) ->
                val key = if (permission::class.java.isEnum) {
                    (permission as Enum<*>).name
                } else {
                    permission::class.java.simpleName
                }

                permissionsJson.put(key, JSONObject().apply {
                    put("granted", granted)
                })
            }
            put("permissions", permissionsJson)
        }

        if (configurationSettings.isNotEmpty()) {
            val configJson = JSONObject()
            // Each ConfigValue subtype needs its own branch here to be written out.
            configurationSettings.forEach { (key, configValue) ->
                when (configValue) {
                    is ConfigValue.BooleanValue -> configJson.put(key, configValue.value)
                    is ConfigValue.StringValue -> configJson.put(key, configValue.value)
                    is ConfigValue.IntValue -> configJson.put(key, configValue.value)
                }
            }
            put("configuration", configJson)
        }
    }

    /**
     * Represents the value of a configuration setting in a module.
     * Supports Boolean, String, and Int values for different types of settings.
     * It holds the value of a configuration setting, which can be a Boolean, String, or Int.
     *
     * If the setting is a boolean, it will hold a Boolean value.
     * If it's a string, it will hold a String value.
     * If it's an integer, it will hold an Int value.
     */
    sealed class ConfigValue {
        /**
         * Data classes, so values compare equal by content.
         */
        data class BooleanValue(val value: Boolean) : ConfigValue()
        data class StringValue(val value: String) : ConfigValue()
        data class IntValue(val value: Int) : ConfigValue()
    }
}
