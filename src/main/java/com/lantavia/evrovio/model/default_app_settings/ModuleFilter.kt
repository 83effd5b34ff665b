/*
 * Pairs a module with a state; with no @Json names, the JSON keys match the property names.
 */
package com.lantavia.evrovio.model.default_app_settings

data class ModuleFilter (
     val module: ModuleType?,

    val state: StateType?
)
