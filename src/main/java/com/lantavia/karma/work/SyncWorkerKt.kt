@file:JvmName("SyncWorkerKt")

package com.lantavia.karma.work

import android.content.Context
import com.bd.android.shared.getSafeRemoteWMInstance
import com.lantavia.karma.Configuration
import mq.n_2
import w6.d_2
import w6.i_2
import w6.w_2
import w6.y_2

fun enqueueDelayedSync(context: Context) {
    val constraints = d_2.a_2()
        .d(w_2.CONNECTED)
        .b()

    val syncRequest = y_2.a_2(SyncWorker::class.java)
        .j(constraints)
        .m(Configuration.syncInterval, Configuration.timeUnit).b()

    // The name "sync" must match the one in cancelDelayedSync. If only one changes, cancelling no
    // longer reaches the queued work.
    getSafeRemoteWMInstance(context).e(
        "sync",
        i_2.KEEP,
        syncRequest
    )
}

fun cancelDelayedSync(context: Context): n_2<Void> =
    getSafeRemoteWMInstance(context).b("sync")
