/*
 * Same shape as ConnectSource, holding the target's device and app ids.
 */
package com.lantavia.evrovio.model.push

import com.squareup.moshi.Json

data class ConnectTarget(
    @Json(name = "device_id") val deviceId: String?,
    @Json(name = "app_id") val appId: String?
)
