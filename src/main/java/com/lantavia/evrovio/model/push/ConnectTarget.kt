package com.lantavia.evrovio.model.push

import bv.g_2

/**
 * Same shape as ConnectSource but a distinct type; both ids may be null.
 */
data class ConnectTarget(
    @g_2(name = "device_id") val deviceId: String?,
    @g_2(name = "app_id") val appId: String?
)
