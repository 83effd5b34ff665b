/*
 * Decides whether the permanent notification is required. As written, the check returns true for
 * any context, so callers always get true.
 */
package com.lantavia.evrovio.util

import android.content.Context
import com.squareup.moshi.Moshi
import app.config2.AppConfigReader
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

class PermanentNotificationDriver {
    private val nonPermanentServiceModules = setOf("iotsec_ncc_policies", "iotsec_router_vpn")
    private val appConfigService = AppConfigReader(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()!!)

    fun resolveIsPermanentNotificationRequired(context: Context): Boolean {
        return true
    }
}
