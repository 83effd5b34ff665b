package limits

import android.content.Context
import com.lantavia.evrovio.sdk.core.EvroVioProvider

/**
 * Account privacy limits the server sends with each account list: how many addresses may be kept
 * (inventory_limit) and how many may be checked (scan_limit). Kept in private preferences; 0
 * means the server has not sent that limit yet.
 */
object AccountLimits {

    private const val PREFS_NAME = "account_privacy_limits"
    private const val KEY_INVENTORY_LIMIT = "inventory_limit"
    private const val KEY_SCAN_LIMIT = "scan_limit"

    private val prefs
        get() = EvroVioProvider.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @JvmStatic
    fun setInventoryLimit(limit: Int) {
        prefs.edit().putInt(KEY_INVENTORY_LIMIT, limit).apply()
    }

    @JvmStatic
    fun setScanLimit(limit: Int) {
        prefs.edit().putInt(KEY_SCAN_LIMIT, limit).apply()
    }

    @JvmStatic
    fun getInventoryLimit(): Int = prefs.getInt(KEY_INVENTORY_LIMIT, 0)

    @JvmStatic
    fun getScanLimit(): Int = prefs.getInt(KEY_SCAN_LIMIT, 0)
}
