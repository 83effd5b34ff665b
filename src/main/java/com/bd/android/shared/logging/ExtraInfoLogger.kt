/*
 * Carries optional app and device identifiers plus mutable device and module detail builders for
 * setDeviceAndModulesInfo.
 */
package com.bd.android.shared.logging

data class ExtraInfoLogger(
    val partner: String? = null,
    val appId: String? = null,
    val platform: String? = null,
    val evrovioSDKVersion: String? = null,
    val connectDeviceId: String? = null,
    val anonId: String? = null,
    val deviceInfo: StringBuilder,
    val modulesInfo: StringBuilder,
)
