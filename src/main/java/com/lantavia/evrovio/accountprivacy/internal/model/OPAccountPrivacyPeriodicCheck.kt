/*
 * Moshi reads a periodic check's enabled flag and day count from JSON keys.
 */
package com.lantavia.evrovio.accountprivacy.internal.model

import com.squareup.moshi.Json

data class OPAccountPrivacyPeriodicCheck(
    @Json(name = "is_enabled")
    val isEnabled: Boolean,
    @Json(name = "days")
    val days: Int
)
