/*
 * WorkManager worker that asks the EventsRepo singleton to send events, and reports success once
 * sendEvents returns.
 */
package com.lantavia.karma.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.lantavia.karma.EventsRepo

class SyncWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    override fun doWork(): Result {
        EventsRepo.getInstance().sendEvents()
        return Result.success()
    }
}
