package com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings

/**
 * Stores the Vpn settings that Dart sends, as JSON strings. Each save is called with
 * isFromServiceRestore = true when the offline start replays the stored JSON, and with the default
 * false when the settings come from the app. Implementations for a missing module report false from
 * isSupportedFeatureSettings and throw IllegalAccessException from the load/save calls.
 */
interface VpnSettingsService {
    fun isSupportedFeatureSettings(): Boolean

    fun loadVpnActiveConnectionOptionsFeatureSettings(): String?
    fun saveVpnActiveConnectionOptionsFeatureSettings(vpnFeatureSettingsJson: String, isFromServiceRestore: Boolean = false)
    fun loadVpnDefaultConnectionOptionsFeatureSettings(): String?
    fun saveVpnDefaultConnectionOptionsFeatureSettings(vpnFeatureSettingsJson: String, isFromServiceRestore: Boolean = false)
    fun loadVpnDraftConnectionOptionsFeatureSettings(): String?
    fun saveVpnDraftConnectionOptionsFeatureSettings(vpnFeatureSettingsJson: String, isFromServiceRestore: Boolean = false)
    fun loadVpnProductAgreementStateFeatureSettings(): String?
    fun saveVpnProductAgreementStateFeatureSettings(vpnFeatureSettingsJson: String, isFromServiceRestore: Boolean = false)
    fun loadVpnUnsecuredWifiProtectionStateFeatureSettings(): String?
    fun saveVpnUnsecuredWifiProtectionStateFeatureSettings(vpnFeatureSettingsJson: String, isFromServiceRestore: Boolean = false)
    fun loadVpnNotificationsSettings(): String?
    fun saveVpnNotificationsSettings(vpnNotificationsSettingsJson: String, isFromServiceRestore: Boolean = false)
    /**
     * Saves the whole VPN feature settings at once; implementations without the module throw
     * IllegalAccessException.
     */
    @Throws(IllegalAccessException::class)
    fun saveVpnFeatureSettings(vpnFeatureSettingsJson: String)
}
