/*
 * Module kinds for filters; only SECURE_PASS has a JSON name, securepass.
 */
package com.lantavia.evrovio.model.default_app_settings

import com.squareup.moshi.Json

enum class ModuleType {

    @Json(name = "securepass")
    SECURE_PASS,

    UNKNOWN
}
