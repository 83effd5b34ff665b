/*
 * Resolves strings to constants with the same null-tolerant, exact-match lookup as the other enums
 * in this package. Several constant names here, such as START_WEB_PROTECTION, are tied to strings
 * that do not contain those names. Renaming a constant therefore leaves matching unchanged, while
 * editing a string changes which input selects it.
 */
package com.lantavia.evrovio.model.method.commands

enum class FentaRelMethods(private val methodName: String) {

    GET_WEB_PROTECTION_STATUS_ANDROID("getFentaRelStatusAndroid"),
    START_WEB_PROTECTION("startFentaRel"),
    STOP_WEB_PROTECTION("stopFentaRel"),
    PAUSE_WEB_PROTECTION("pauseFentaRel"),
    GET_THREATS("getThreats"),
    GET_SCAN_REPORT("getScanReport"),
    GET_TOP_CATEGORIES("getTopCategories"),
    ADD_WHITELIST_DOMAINS("addToWhitelistDomains"),
    GET_WHITELIST_DOMAINS("getWhitelistDomains"),
    REMOVE_WHITELIST_DOMAINS("removeFromWhitelistDomains"),
    SETUP_ANDROID_WEB_PROTECTION_FEATURE_SETTINGS("setupAndroidFentaRelFeatureSettings"),
    REQUEST_VPN_PERMISSION("requestVpnPermissionForFentaRel"),
    CHECK_PROFILE_INSTALLED("checkProfileInstalled"),
    ADD_EXCLUDED_APPS("addExcludedAppsAndroid"),
    REMOVE_EXCLUDED_APPS("removeExcludedAppsAndroid"),
    GET_EXCLUDED_APPS("getExcludedAppsAndroid"),

    NOT_SUPPORTED("NOT_SUPPORTED"),
    ;

    fun getMethodName(): String = methodName

    companion object {
        fun fromString(methodName: String?): FentaRelMethods {
            if (methodName != null) {
                // Each string in this enum is distinct, so at most one entry can match.
                return entries.find { it.getMethodName() == methodName } ?: NOT_SUPPORTED
            }
            return NOT_SUPPORTED
        }
    }
}
