package settings

import android.content.Context
import com.lantavia.accountprivacy.sdk.commands.AccountPrivacy
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import limits.AccountLimits

/**
 * Stored state of the account privacy periodic check (on/off and the period in days), plus the
 * account limits last received from the server.
 */
object PeriodicCheckSettings {

    private const val PREFS_NAME = "account_privacy_periodic_check"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_DAYS = "days"

    private val prefs
        get() = EvroVioProvider.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isEnabled(): Boolean = prefs.getBoolean(KEY_ENABLED, false)

    fun days(): Int = prefs.getInt(KEY_DAYS, AccountPrivacy.DEFAULT_CHECK_PERIOD_VALUE)

    fun setEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun setDays(days: Int) {
        prefs.edit().putInt(KEY_DAYS, days).apply()
    }

    fun scanLimit(): Int = AccountLimits.getScanLimit()

    fun inventoryLimit(): Int = AccountLimits.getInventoryLimit()
}
