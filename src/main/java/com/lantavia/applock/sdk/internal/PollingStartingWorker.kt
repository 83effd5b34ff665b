/*
 * A WorkManager worker that starts PollingService with the intent action passed in its input data,
 * using startForegroundService on Android O and later. It returns failure, without starting
 * anything, when no action was supplied. getForegroundInfo supplies the notification for
 * foreground execution, preferring the notification and id from appLockModule and falling back to
 * a default built by AppLockHelper.
 */
package com.lantavia.applock.sdk.internal

import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import antitheft2.AppLockHelper

import com.lantavia.applock.sdk.commands.appLockModule

import androidx.work.ForegroundInfo

internal class PollingStartingWorker(val context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    companion object {
        const val FIELD_INTENT_ACTION = "intent_action_field"
    }

    override suspend fun doWork(): Result {
        val intentAction = inputData.getString(FIELD_INTENT_ACTION)
        return if (intentAction != null) {
            val intent = Intent(context, PollingService::class.java)
            intent.action = intentAction
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            Result.success()
        } else {
            Result.failure()
        }
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val defaultNotif = AppLockHelper.createForegroundNotification(context).build()
        val notif = appLockModule?.notification ?: defaultNotif

        // 9999 is used when appLockModule is null or has no notifId.
        val notifId = appLockModule?.notifId ?: 9999

        return ForegroundInfo(notifId, notif)
    }
}
