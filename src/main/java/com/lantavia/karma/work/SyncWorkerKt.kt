/*
 * Schedules and cancels one delayed SyncWorker run under the unique work name "sync", through
 * getSafeRemoteWMInstance.
 */
@file:JvmName("SyncWorkerKt")

package com.lantavia.karma.work

import android.content.Context
import com.bd.android.shared.getSafeRemoteWMInstance
import com.lantavia.karma.Configuration
import com.google.common.util.concurrent.ListenableFuture
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest

fun enqueueDelayedSync(context: Context) {
    val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    // The run waits Configuration.syncInterval in Configuration.timeUnit and then needs a
    // connected network before it starts.
    val syncRequest = OneTimeWorkRequest.Builder(SyncWorker::class.java)
        .setConstraints(constraints)
        .setInitialDelay(Configuration.syncInterval.toLong(), Configuration.timeUnit).build()

    // KEEP leaves an existing unfinished "sync" request in place, so repeated calls do not restart
    // its delay.
    getSafeRemoteWMInstance(context).enqueueUniqueWork(
        "sync",
        ExistingWorkPolicy.KEEP,
        syncRequest
    )
}

/**
 * This cancels only the work named "sync", the same name used when it is enqueued.
 */
fun cancelDelayedSync(context: Context): ListenableFuture<Void> =
    getSafeRemoteWMInstance(context).cancelUniqueWork("sync")
