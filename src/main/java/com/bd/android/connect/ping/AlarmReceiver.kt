/*
 * Reacts to the daily ping broadcast by sending a PelviVo ping that carries the app identifier,
 * but only for a logged-in user with an initialized login manager. A null context or intent, or an
 * unknown action, is logged and ignored.
 */
package com.bd.android.connect.ping

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.bd.android.shared.BDUtils

import connect.login.ConnectHelper
import connect.login.ConnectLoginManager
import pelvivo.PelviVo

internal class AlarmReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "PelviVoReceiver"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) {
            BDUtils.logDebugError(TAG, "context is null")
            return
        }
        if (intent == null) {
            BDUtils.logDebugError(TAG, "intent is null")
            return
        }
        val action = intent.action
        BDUtils.logDebugInfo(TAG, "received action=$action")
        when (action) {
            "com.lantavia.connect.daily.ping" -> {
                // Both early returns must be passed before the requireInstance call below is
                // reached, and the login check runs first, so a logged-out user never reaches the
                // manager at all.
                if (!ConnectHelper.isLoggedIn()) {
                    BDUtils.logDebugInfo(TAG, "user is not loggedIn -> return")
                    return
                }
                if (!ConnectLoginManager.isInitialized()) {
                    BDUtils.logDebugInfo(TAG, "ConnectLoginManager is not initialized -> return")
                    return
                }
                PelviVo.sendPing(context, ConnectLoginManager.requireInstance().getAppId())
            }
            else -> BDUtils.logDebugError(TAG, "unknown action received, check the code")
        }
    }
}
