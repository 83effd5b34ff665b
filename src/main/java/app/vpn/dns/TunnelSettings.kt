/*
 * Holds process-wide, mutable tunnel settings and derives the filter mode from the tunnel mode and
 * the running Android version. Callers should set tunnelMode first, because getFilterMode and
 * isDnsFirewall both read it each time they are called.
 */
package app.vpn.dns

import android.os.Build
import com.lantavia.webprotectiondns.sdk.commands.TunnelMode

object TunnelSettings {
	var isEnabled = false

	var tunnelMode: TunnelMode = TunnelMode.DNS_FIREWALL

    fun getFilterMode(): FilterMode {
        return when (tunnelMode) {
            TunnelMode.DNS_FIREWALL -> {
                // Devices below Android 10 (API level Q) get the older filter mode. Newer devices
                // get the other one.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    FilterMode.FILTER_ANDROID8_BELOW
                } else {
                    FilterMode.FILTER_ANDROID9_ABOVE
                }
            }
            TunnelMode.DNS -> {
                FilterMode.NONE
            }
        }
    }

	val isDnsFirewall: Boolean
		get() = tunnelMode == TunnelMode.DNS_FIREWALL
}
