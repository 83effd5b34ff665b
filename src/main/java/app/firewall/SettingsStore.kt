/*
 * Persists tunnel, DNS and excluded-app settings in one private SharedPreferences file, opened
 * lazily on first access. Most setters write with apply, but excluded-app changes commit
 * synchronously before calling IdsManager.restartTunnel. Tunnel state is stored as JSON. Each
 * write of a settled state posts an old/new pair to tunnelStateFlow, which IdsManager exposes as
 * tunnelStateLiveData.
 */
package app.firewall

import android.content.Context
import android.content.SharedPreferences
import app.diagnostics.SdkLogger
import app.vpn.dns.ConnectionState
import com.bd.android.shared.extensions.isNotNullOrEmpty
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.webprotectiondns.sdk.internal.service.VpnTunnelState
import androidx.lifecycle.MutableLiveData

object SettingsStore {

    private val preferencesLazy = lazy { createPreferences() }
    /**
     * Initializers run top to bottom; preferencesLazy must stay above these reads. Both values are
     * taken once and not refreshed. The older key holds a String or a Boolean, so each read maps
     * a value of the other type to null instead of failing.
     */
    val lastTunnelState: String? = try {
            preferences.getString(KEY_LAST_TUNNEL_STATE, null)
        } catch (e: ClassCastException) {
            null
        }
    val lastTunnelEnabled: Boolean? = try {
            // contains is checked first so that a missing key yields null rather than the false
            // default.
            if (preferences.contains(KEY_LAST_TUNNEL_STATE)) preferences.getBoolean(
                KEY_LAST_TUNNEL_STATE, false
            ) else null
        } catch (e: ClassCastException) {
            null
        }

    val tunnelStateFlow = MutableLiveData<IdsManager.TunnelTransition>()

    private val preferences: SharedPreferences
        get() = preferencesLazy.value

    private fun createPreferences(): SharedPreferences {
        return EvroVioProvider.context
            .getSharedPreferences(SHARED_FILE, Context.MODE_PRIVATE)
    }

    fun addExcludedApps(pkgs: Set<String>) {
        // Copied because the set returned by getStringSet must not be modified in place.
        var pkgNames = excludedApps.toMutableSet()
        // Example: with stored {a}, pkgs {a} only logs; pkgs {a, b} writes {a, b}, commits and
        // restarts the tunnel.
        if (pkgNames.containsAll(pkgs)) {
            SdkLogger.debugWithTag(
                "IdsSettings", "Apps already in the " +
                        "excluded list, not adding again."
            )

        } else {
            val filteredPkgs = mutableListOf<String>()
            val iterator = pkgs.iterator()
            while (iterator.hasNext()) {
                var pkg = iterator.next()
                // Entries that fail isNotNullOrEmpty are dropped before the merge.
                if (pkg.isNotNullOrEmpty()) {
                    filteredPkgs.add(pkg)
                }
            }
            pkgNames.addAll(filteredPkgs)
            val editor = preferences.edit()
            editor.putStringSet(KEY_EXCLUDED_APPS_LIST, pkgNames)
            // commit writes synchronously, so the file holds the new list before restartTunnel
            // runs.
            editor.commit()
            IdsManager.restartTunnel()
        }
    }

    fun clearLastTunnelState() {
        val editor = preferences.edit()
        // Only the stored key is removed; lastTunnelState and lastTunnelEnabled keep their startup
        // values.
        editor.remove(KEY_LAST_TUNNEL_STATE)
        editor.apply()
    }

    fun removeExcludedApps(pkgs: Set<String>) {
        val pkgNames = excludedApps.toMutableSet()
        // the tunnel only needs a restart when something was really removed
        val changed = pkgs.any { pkgNames.contains(it) }
        pkgNames.removeAll(pkgs)
        val editor = preferences.edit()
        editor.putStringSet(KEY_EXCLUDED_APPS_LIST, pkgNames)
        if (changed) {
            editor.commit()
        } else {
            editor.apply()
        }
        if (changed) {
            IdsManager.restartTunnel()
        }
    }

    val excludedApps: Set<String>
        get() = preferences.getStringSet(KEY_EXCLUDED_APPS_LIST, emptySet())
            ?: emptySet()

    var lastDnsServersUpdateTime: Long
        get() = preferences.getLong(KEY_LAST_DNS_SERVERS_UPDATE_TIME, -1L)
        set(time) {
            val editor = preferences.edit()
            editor.putLong(KEY_LAST_DNS_SERVERS_UPDATE_TIME, time)
            editor.apply()
        }

    var lastDnsState: Int
        get() = preferences.getInt(KEY_LAST_DNS_STATE, 0)
        set(state) {
            val editor = preferences.edit()
            editor.putInt(KEY_LAST_DNS_STATE, state)
            editor.apply()
        }

    var lastDnsServersUpdate: String?
        get() = preferences.getString(KEY_LAST_DNS_SERVERS_UPDATE, null)
        set(json) {
            val editor = preferences.edit()
            editor.putString(KEY_LAST_DNS_SERVERS_UPDATE, json)
            editor.apply()
        }

    var pauseEndTime: Long
        get() = preferences.getLong(KEY_PAUSE_END_TIME, 0L)
        set(time) {
            val editor = preferences.edit()
            editor.putLong(KEY_PAUSE_END_TIME, time)
            editor.apply()
        }

    fun setTunnelMode(mode: String) {
        SdkLogger.verboseWithTag(
            "IdsSettings", "Setting tunnel mode to $mode"
        )
        val preferences = preferences
        val editor = preferences.edit()
        editor.putString(KEY_LAST_TUNNEL_MODE, mode)
        editor.apply()
    }

    var tunnelState: VpnTunnelState
        get() = loadTunnelState()
        set(newState) {
            // The previous state is read before saving so the posted transition can carry it.
            val prevState = tunnelState
            saveTunnelState(newState)
            // Starting and Stopping are saved but not posted. Example: Off, then Starting, then On
            // posts only (Starting, On).
            if (newState !is VpnTunnelState.Starting && newState !is VpnTunnelState.Stopping) {
                tunnelStateFlow.postValue(IdsManager.TunnelTransition(prevState, newState))
            }
        }

    private fun loadTunnelState(): VpnTunnelState {
        val stateStr = preferences.getString(KEY_VPN_TUNNEL_STATE, null)
        // A missing key reads as Off(ConnectionState.CLOSED).
        return stateStr?.let { VpnTunnelState.fromJson(it) } ?: VpnTunnelState.Off(ConnectionState.CLOSED)
    }

    private fun saveTunnelState(state: VpnTunnelState) {
        val preferences = preferences
        val editor = preferences.edit()
        editor.putString(KEY_VPN_TUNNEL_STATE, state.toJson())
        editor.apply()
    }

    private const val SHARED_FILE = "ncc_shared_file"
    /**
     * This key is read both as a String and as a Boolean at initialization, while
     * KEY_VPN_TUNNEL_STATE holds the JSON tunnel state.
     */
    private const val KEY_LAST_TUNNEL_STATE = "last.tunnel.state"
    private const val KEY_LAST_TUNNEL_MODE = "last.tunnel.mode"
    private const val KEY_EXCLUDED_APPS_LIST = "excluded_apps_list"
    private const val KEY_LAST_DNS_SERVERS_UPDATE = "LAST_DNS_SERVERS_UPDATE"
    private const val KEY_LAST_DNS_SERVERS_UPDATE_TIME = "LAST_DNS_SERVERS_UPDATE_TIME"
    private const val KEY_LAST_DNS_STATE = "LAST_DNS_STATE"
    private const val KEY_PAUSE_END_TIME = "pause_end_time"
    private const val KEY_VPN_TUNNEL_STATE = "vpn_tunnel_state"
}
