package com.lantavia.evrovio.model.push

import bv.g_2

/**
 * Adds userUid to the ConnectSource and ConnectTarget fields; all three may be null.
 */
data class Destination(
    @g_2(name = "device_id") val deviceId: String?,
    @g_2(name = "app_id") val appId: String?,
    @g_2(name = "user_uid") val userUid: String?
)
