/*
 * Profile name and id, both non-nullable, read from snake_case JSON keys.
 */
package com.lantavia.evrovio.model.push

import com.squareup.moshi.Json

data class Data(
    @Json(name = "profile_name") val profileName: String,
    @Json(name = "profile_id") val profileId: String
)
