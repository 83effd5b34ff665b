/*
 * Module states named new, active and expired in JSON; UNKNOWN has no JSON name.
 */
package com.lantavia.evrovio.model.default_app_settings

import com.squareup.moshi.Json

enum class StateType {

    @Json(name = "new")
    NEW,

    @Json(name = "active")
    ACTIVE,

    @Json(name = "expired")
    EXPIRED,

    UNKNOWN
}
