/*
 * Nullable device, app and user ids, each mapped from a snake_case JSON key.
 */
package com.lantavia.evrovio.model.push

import com.squareup.moshi.Json

data class Destination(
    @Json(name = "device_id") val deviceId: String?,
    @Json(name = "app_id") val appId: String?,
    @Json(name = "user_uid") val userUid: String?
)
