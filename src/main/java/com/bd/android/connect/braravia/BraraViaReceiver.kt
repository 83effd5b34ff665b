/*
 * Handles a broadcast asking for JWT settings: once the login manager is ready, it reads the app
 * and partner identifiers, configures BraraVia if it is not yet configured, and sends its request.
 * Any other action is only logged.
 */
package com.bd.android.connect.braravia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.bd.android.shared.BDUtils

import connect.login.ConnectLoginManager
import braravia.BraraVia

internal class BraraViaReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "BraraViaReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        BDUtils.logDebugDebug(TAG, "received action=$action")
        when (action) {
            "com.lantavia.connect.jwt.settings.request" -> {
                // Without an initialized login manager there is no appId or partnerId to configure
                // BraraVia with, so the request is dropped.
                if (!ConnectLoginManager.isInitialized()) {
                    BDUtils.logDebugDebug(TAG, "ConnectLoginManager not initialized")
                    return
                }
                val appId = ConnectLoginManager.requireInstance().getAppId()
                val partnerId = ConnectLoginManager.requireInstance().getPartnerId()
                // init is skipped once BraraVia reports itself configured, so later broadcasts do
                // not call it again with the current identifiers.
                if (!BraraVia.isConfigured()) {
                    BraraVia.init(context, appId, partnerId)
                }
                BraraVia.sendBraraViaRequest()
                BDUtils.logDebugDebug(TAG, "JWT settings request sent")
            }
            else -> BDUtils.logDebugError(TAG, "unknown action received, check the code")
        }
    }
}
