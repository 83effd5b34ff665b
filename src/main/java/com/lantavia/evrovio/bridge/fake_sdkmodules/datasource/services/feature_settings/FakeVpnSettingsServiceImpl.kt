/*
 * Implements VpnSettingsService with no fields, so nothing is shared between calls and no order is
 * required. isSupportedFeatureSettings logs through DebugLogger and answers false, and every other
 * method throws IllegalAccessException. The settings come in load and save pairs for active,
 * default and draft connection options, product agreement state, unsecured Wi-Fi protection state
 * and notifications. saveVpnFeatureSettings is an extra save with no matching load and no restore
 * flag.
 */
package com.lantavia.evrovio.bridge.fake_sdkmodules.datasource.services.feature_settings

import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.VpnSettingsService
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

internal class FakeVpnSettingsServiceImpl(
) : VpnSettingsService {
    override fun isSupportedFeatureSettings(): Boolean {
        // return silently
        DebugLogger.w(PLUGIN_TAG, "FakeVpnSettingsServiceImpl - isSupportedFeatureSettings - trying to access missing module - silent")
        // The only member that returns normally, so callers can test support before touching any
        // of the thirteen throwing methods.
        return false
    }

    /**
     * Like every load in this class, it is declared String? yet never returns; neither a value nor
     * null reaches the caller.
     */
    override fun loadVpnActiveConnectionOptionsFeatureSettings(): String? {
        throw IllegalAccessException("FakeVpnSettingsServiceImpl - loadVpnActiveConnectionOptionsFeatureSettings - trying to access missing module")
    }

    override fun loadVpnDefaultConnectionOptionsFeatureSettings(): String? {
        throw IllegalAccessException("FakeVpnSettingsServiceImpl - loadVpnDefaultConnectionOptionsFeatureSettings - trying to access missing module")
    }

    override fun loadVpnDraftConnectionOptionsFeatureSettings(): String? {
        throw IllegalAccessException("FakeVpnSettingsServiceImpl - loadVpnDraftConnectionOptionsFeatureSettings - trying to access missing module")
    }

    override fun loadVpnProductAgreementStateFeatureSettings(): String? {
        throw IllegalAccessException("FakeVpnSettingsServiceImpl - loadVpnProductAgreementStateFeatureSettings - trying to access missing module")
    }

    override fun loadVpnUnsecuredWifiProtectionStateFeatureSettings(): String? {
        throw IllegalAccessException("FakeVpnSettingsServiceImpl - loadVpnUnsecuredWifiProtectionStateFeatureSettings - trying to access missing module")
    }

    /**
     * Throws without reading the JSON or isFromServiceRestore, so a restore run gets the same
     * exception as a normal save.
     */
    override fun saveVpnActiveConnectionOptionsFeatureSettings(vpnFeatureSettingsJson: String, isFromServiceRestore: Boolean) {
        throw IllegalAccessException("FakeVpnSettingsServiceImpl - saveVpnActiveConnectionOptionsFeatureSettings - trying to access missing module")
    }

    override fun saveVpnDefaultConnectionOptionsFeatureSettings(vpnFeatureSettingsJson: String, isFromServiceRestore: Boolean) {
        throw IllegalAccessException("FakeVpnSettingsServiceImpl - saveVpnDefaultConnectionOptionsFeatureSettings - trying to access missing module")
    }

    override fun saveVpnDraftConnectionOptionsFeatureSettings(vpnFeatureSettingsJson: String, isFromServiceRestore: Boolean) {
        throw IllegalAccessException("FakeVpnSettingsServiceImpl - saveVpnDraftConnectionOptionsFeatureSettings - trying to access missing module")
    }

    @Throws(IllegalAccessException::class)
    override fun saveVpnFeatureSettings(vpnFeatureSettingsJson: String) {
        throw IllegalAccessException("FakeVpnSettingsServiceImpl - saveVpnFeatureSettings - trying to access missing module")
    }

    override fun saveVpnProductAgreementStateFeatureSettings(vpnFeatureSettingsJson: String, isFromServiceRestore: Boolean) {
        throw IllegalAccessException("FakeVpnSettingsServiceImpl - saveVpnProductAgreementStateFeatureSettings - trying to access missing module")
    }

    override fun saveVpnUnsecuredWifiProtectionStateFeatureSettings(vpnFeatureSettingsJson: String, isFromServiceRestore: Boolean) {
        throw IllegalAccessException("FakeVpnSettingsServiceImpl - saveVpnUnsecuredWifiProtectionStateFeatureSettings - trying to access missing module")
    }

    /**
     * Same as the connection-option saves: the arguments are not read and the call always throws.
     */
    override fun saveVpnNotificationsSettings(vpnNotificationsSettingsJson: String, isFromServiceRestore: Boolean) {
        throw IllegalAccessException("FakeVpnSettingsServiceImpl - saveVpnNotificationsSettings - trying to access missing module")
    }

    override fun loadVpnNotificationsSettings(): String? {
        throw IllegalAccessException("FakeVpnSettingsServiceImpl - loadVpnNotificationsSettings - trying to access missing module")
    }
}
