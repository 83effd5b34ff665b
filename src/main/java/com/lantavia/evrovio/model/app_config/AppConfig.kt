/*
 * Bundles partner and app identifiers, module names and a URL into one immutable value. Only the
 * three lists may be null.
 */
package com.lantavia.evrovio.model.app_config

data class AppConfig(
    val appIdAndroid: String,
    val additionalFeatureAppIdsAndroid: List<String>?,
    val additionalManagementAppIds: List<String>?,
    val partnerId: String,
    val partnerName: String,
    val appName: String,
    val partnerModules: List<String>?,
    val karmaUrl: String
)
