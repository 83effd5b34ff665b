package com.bd.android.shared

import android.content.Context

import androidx.work.Configuration

import work.WorkScheduler

import work.remote.RemoteWorkManager

@Synchronized
fun getSafeWMInstance(context: Context): WorkScheduler {
    if (!WorkScheduler.isInitialized()) {
        val config = Configuration.Builder()
            .build()
        WorkScheduler.initialize(context.applicationContext, config)
    }

    return WorkScheduler.getInstance(context)
}

/**
 * A configuration set up earlier is kept as is; the package-name default applies only when nothing
 * initialized the scheduler yet.
 */
@Synchronized
fun getSafeRemoteWMInstance(context: Context): RemoteWorkManager {
    val appContext = context.applicationContext
    if (!WorkScheduler.isInitialized()) {
        val config = Configuration.Builder()
            .setDefaultProcessName(appContext.packageName)
            .build()
        WorkScheduler.initialize(appContext, config)
    }

    return RemoteWorkManager.getInstance(context)
}
