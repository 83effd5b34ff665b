package com.lantavia.evrovio.model.push

import json.JsonName

/**
 * Every field is nullable, so a payload missing any key still maps.
 */
data class EventParams(
    val path: String?,
    val destination: Destination?,
    @JsonName(name = "action_id")
    val actionId: String?,
    @JsonName(name = "device_id")
    val deviceId: String?,
)
