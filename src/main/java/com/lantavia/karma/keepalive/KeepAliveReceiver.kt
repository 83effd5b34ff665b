/*
 * Handles the daily keep-alive broadcast and ignores null input or any other action. It sends
 * keep-alive events only when the throttle in ProductKeepAliveHandler allows it. Otherwise it
 * reports the skip to the crash reporter as an exception.
 */
package com.lantavia.karma.keepalive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bd.android.shared.SharedUtils

internal class KeepAliveReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null || intent.action != ProductKeepAliveHandler.ACTION_DAILY_KEEP_ALIVE) {
            return
        }

        if (ProductKeepAliveHandler.canTrackKeepAlive()) {
            ProductKeepAliveHandler.trackProductKeepAlive()
        } else {
            SharedUtils.getCrashReporter()?.report(Exception("Skipping keep alive karma event"));
        }
    }
}
