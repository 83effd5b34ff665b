/*
 * Lists engagement card kinds, with Moshi names for the two JSON values.
 */
package com.lantavia.evrovio.model.default_app_settings

import com.squareup.moshi.Json

enum class EngagementCardType {

    @Json(name = "securepass_whats_new_card")
    SECURE_PASS_WHATS_NEW,

    @Json(name = "securepass_extend_usage")
    SECURE_PASS_EXTEND_USAGE,

    /**
     * UNKNOWN carries no JSON name of its own.
     */
    UNKNOWN
}
