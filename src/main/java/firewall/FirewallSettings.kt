/*
 * Opens the firewall preferences lazily on the first getPrefs call and exposes the stored app set,
 * which is empty when the key is absent.
 */
package firewall

import android.content.SharedPreferences
import com.lantavia.evrovio.sdk.core.EvroVioProvider

object FirewallSettings {
    val prefsLazy: Lazy<SharedPreferences> = lazy { loadPreferences() }

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private fun loadPreferences() =
        EvroVioProvider.context.getSharedPreferences("bd.ids.sdk.firewall.settings", 0)

    fun getPrefs() = prefsLazy.value

    val appsList: Set<String>
        get() {
            var StringSet = getPrefs().getStringSet("firewall.settings.apps.list", emptySet()
            )
            if (StringSet == null) {
                return emptySet()
            }
            return StringSet
        }
}
