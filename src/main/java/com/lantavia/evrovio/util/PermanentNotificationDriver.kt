package com.lantavia.evrovio.util

import android.content.Context
import bv.u_2
import app.config2.AppConfigReader
import ev.b_2

class PermanentNotificationDriver {
    private val nonPermanentServiceModules = setOf("iotsec_ncc_policies", "iotsec_router_vpn")
    private val appConfigService = AppConfigReader(u_2.b_2().a(b_2()).e()!!)

    /**
     * Returns true regardless of the context passed.
     */
    fun resolveIsPermanentNotificationRequired(context: Context): Boolean {
        return true
    }
}
