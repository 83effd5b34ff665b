package com.lantavia.webprotectiondns.sdk.internal.service

import app.firewall.SettingsStore
import app.vpn.dns.ConnectionState
import app.vpn.dns.ProtectionMode
import org.json.JSONObject

/**
 * State of the DNS tunnel, kept in SettingsStore: On and Starting carry the owner (web protection
 * or PCaaS), Off and Stopping the reason (closed or paused).
 */
sealed class VpnTunnelState {
    data class On(val owner: ProtectionMode) : VpnTunnelState()
    data class Off(val reason: ConnectionState) : VpnTunnelState()
    data class Starting(val owner: ProtectionMode) : VpnTunnelState()
    data class Stopping(val reason: ConnectionState) : VpnTunnelState()

    fun isOn(): Boolean = this is On

    fun isOff(): Boolean = this is Off

    /** Paused, or on the way to a pause. */
    fun isPaused(): Boolean =
        (this is Off && reason == ConnectionState.PAUSED) || (this is Stopping && reason == ConnectionState.PAUSED)

    fun isPcaasActive(): Boolean =
        (this is On && owner == ProtectionMode.PCAAS) || (this is Starting && owner == ProtectionMode.PCAAS)

    /** On, and owned by web protection. */
    fun isFentaRelActive(): Boolean = this is On && owner == ProtectionMode.WEB_PROTECTION

    fun toJson(): String {
        val json = JSONObject()
        when (this) {
            is On -> json.put(KEY_STATE, STATE_ON).put(KEY_VALUE, owner.value)
            is Off -> json.put(KEY_STATE, STATE_OFF).put(KEY_VALUE, reason.value)
            is Starting -> json.put(KEY_STATE, STATE_STARTING).put(KEY_VALUE, owner.value)
            is Stopping -> json.put(KEY_STATE, STATE_STOPPING).put(KEY_VALUE, reason.value)
        }
        return json.toString()
    }

    companion object {
        private const val KEY_STATE = "state"
        private const val KEY_VALUE = "value"
        private const val STATE_ON = "on"
        private const val STATE_OFF = "off"
        private const val STATE_STARTING = "starting"
        private const val STATE_STOPPING = "stopping"

        fun getState(): VpnTunnelState = SettingsStore.tunnelState

        fun setState(state: VpnTunnelState) {
            SettingsStore.tunnelState = state
        }

        /**
         * Null for text that is not a stored state.
         */
        fun fromJson(json: String): VpnTunnelState? = try {
            val obj = JSONObject(json)
            val value = obj.getString(KEY_VALUE)
            val owner = ProtectionMode.entries.firstOrNull { it.value == value }
            val reason = ConnectionState.entries.firstOrNull { it.value == value }
            when (obj.getString(KEY_STATE)) {
                STATE_ON -> owner?.let { On(it) }
                STATE_OFF -> reason?.let { Off(it) }
                STATE_STARTING -> owner?.let { Starting(it) }
                STATE_STOPPING -> reason?.let { Stopping(it) }
                else -> null
            }
        } catch (e: Exception) {
            null
        }

        /**
         * Run when the module starts: drops the older "last.tunnel.state" value, and, when no
         * service runs (the process was restarted), turns a stored On or Starting into Off(CLOSED)
         * and a stored Stopping into Off with its reason, so a pause stays a pause.
         */
        fun updateEvrovioCheckWpSettings() {
            if (SettingsStore.lastTunnelState != null || SettingsStore.lastTunnelEnabled != null) {
                SettingsStore.clearLastTunnelState()
            }
            if (!LocalVPNService.isRunning()) {
                when (val state = getState()) {
                    is Stopping -> setState(Off(state.reason))
                    is On, is Starting -> setState(Off(ConnectionState.CLOSED))
                    is Off -> {}
                }
            }
        }
    }
}
