package com.lantavia.accountprivacy.sdk.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import app.diagnostics.SdkLogger
import remote.AccountRemote
import settings.PeriodicCheckSettings

/**
 * Runs the account privacy periodic check. An inexact repeating alarm, every
 * [PeriodicCheckSettings.days] days, broadcasts [ACTION_PERIODIC_CHECK] to this receiver while it is
 * registered.
 */
class CheckReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_PERIODIC_CHECK) return
        if (!PeriodicCheckSettings.isEnabled()) {
            SdkLogger.debug(TAG, "periodic check is off")
            return
        }
        val pendingResult = goAsync()
        AccountRemote.runPeriodicCheck { pendingResult.finish() }
    }

    companion object {
        private const val TAG = "AccountPrivacyCheckReceiver"
        private const val ACTION_PERIODIC_CHECK = "com.lantavia.accountprivacy.sdk.action.PERIODIC_CHECK"
        private const val REQUEST_CODE = 0

        private var receiver: CheckReceiver? = null

        /**
         * Registered at run time, so the check only runs in a process where the SDK is set up
         * (its settings and the scan observers live there).
         */
        @Synchronized
        fun register(context: Context) {
            if (receiver != null) return
            val newReceiver = CheckReceiver()
            ContextCompat.registerReceiver(
                context.applicationContext,
                newReceiver,
                IntentFilter(ACTION_PERIODIC_CHECK),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            receiver = newReceiver
        }

        @Synchronized
        fun unregister(context: Context) {
            receiver?.let { context.applicationContext.unregisterReceiver(it) }
            receiver = null
        }

        fun schedulePeriodicCheck(context: Context) {
            val interval = PeriodicCheckSettings.days() * AlarmManager.INTERVAL_DAY
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + interval,
                interval,
                pendingIntent(context)
            )
        }

        fun cancelPeriodicCheck(context: Context) {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pendingIntent(context))
        }

        private fun pendingIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(ACTION_PERIODIC_CHECK).setPackage(context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
