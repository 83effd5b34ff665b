/*
 * Holds the parameters of a push event as read from JSON. Every field is nullable, and two
 * snake_case keys are mapped to camelCase properties.
 */
package com.lantavia.evrovio.model.push

import com.squareup.moshi.Json

data class EventParams(
    val path: String?,
    val destination: Destination?,
    @Json(name = "action_id")
    val actionId: String?,
    @Json(name = "device_id")
    val deviceId: String?,
)
