package com.bd.android.connect.subscriptions

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bd.android.shared.BDUtils

/**
 * Receives the 20-hour periodic task SubscriptionManager.schedulePeriodicCheck schedules and checks
 * every stored product's subscription again.
 */
internal class SubscriptionCheckReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        BDUtils.logDebugDebug(TAG, "received action=$action")
        if (action != ACTION_CHECK_SUBSCRIPTION) {
            BDUtils.logDebugError(TAG, "unknown action received, check the code")
            return
        }
        // Without an initialized manager there are no products to check.
        if (!SubscriptionManager.isInitialized()) {
            BDUtils.logDebugDebug(TAG, "SubscriptionManager not initialized")
            return
        }
        // An empty app id checks every stored product; syncNow forces the online check, which
        // runs in the manager's own background task.
        SubscriptionManager.getInstance().checkAllSubscriptions(true, null, null, "", null)
    }

    companion object {
        private const val TAG = "SubscriptionCheckReceiver"
        const val ACTION_CHECK_SUBSCRIPTION = "com.bd.connect.subscription.action.CHECK_SUBSCRIPTION"
    }
}
