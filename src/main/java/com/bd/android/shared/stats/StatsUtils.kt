package com.bd.android.shared.stats

import com.bd.android.shared.BDUtils

object StatsUtils {
    /**
     * Records one app-lock outcome: 1 a PIN match, 0 a counted failed attempt, -1 a reset of the
     * lock screen.
     */
    @JvmStatic
    fun onAppLock(result: Int) {
        BDUtils.logDebugDebug("StatsUtils", "app lock result: $result")
    }
}
