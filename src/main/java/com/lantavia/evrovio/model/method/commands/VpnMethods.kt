/*
 * Resolves strings to constants by exact comparison, returning NOT_SUPPORTED for null or unknown
 * input. Most strings end in "Vpn", but SETUP_VPN_NOTIFICATIONS_SETTINGS and the two
 * engagement-notification entries do not. The suffix therefore cannot be stripped or appended
 * generically when building input.
 */
package com.lantavia.evrovio.model.method.commands

enum class VpnMethods(private val methodName: String) {

    CONNECT("connectVpn"),
    DISCONNECT("disconnectVpn"),
    LOCATIONS("locationsVpn"),
    PROTOCOLS("protocolsVpn"),
    FETCH_IP("fetchIpVpn"),
    CONFIGURE("configureVpn"),
    IS_CONFIGURED("isConfiguredVpn"),
    GET_REMAINING_TRAFFIC("getRemainingTrafficVpn"),
    GET_STATE("getStateVpn"),
    /**
     * Matches only "requestVpnPermissionVpn"; a bare "requestVpnPermission" resolves to
     * NOT_SUPPORTED here.
     */
    REQUEST_VPN_PERMISSION("requestVpnPermissionVpn"),
    PROFILE_INSTALLED("profileInstalledVpn"),
    CURRENT_VPN_PROVIDER("currentVpnProviderVpn"),
    SET_SETTING("setSettingVpn"),
    GET_SETTING("getSettingVpn"),
    SET_SETTING_RESOURCE("setSettingResourceVpn"),
    GET_SETTING_RESOURCE("getSettingResourceVpn"),
    REFRESH_STATISTICS("refreshStatisticsVpn"),
    SETUP_VPN_FEATURE_SETTINGS("setupVpnFeatureSettingsVpn"),
    SETUP_VPN_NOTIFICATIONS_SETTINGS("setupAndroidVpnNotificationsSettings"),
    ATTACH_ENGAGEMENT_NOTIFICATIONS_IF_NEEDED("attachEngagementNotificationsIfNeeded"),
    PAUSE_ENGAGEMENT_NOTIFICATIONS("pauseEngagementNotifications"),

    NOT_SUPPORTED("NOT_SUPPORTED"),
    ;

    fun getMethodName(): String = methodName

    companion object {
        fun fromString(methodName: String?): VpnMethods {
            if (methodName != null) {
                // The first match in declaration order wins. No two strings here are equal, so
                // order does not affect the result.
                return entries.find { it.getMethodName() == methodName } ?: NOT_SUPPORTED
            }
            return NOT_SUPPORTED
        }
    }

}
