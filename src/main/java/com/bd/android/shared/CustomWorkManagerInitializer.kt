package com.bd.android.shared

import android.content.Context

import androidx.work.Configuration

import work.WorkScheduler

import startup.ComponentInitializer

class CustomWorkManagerInitializer : ComponentInitializer<WorkScheduler> {
    val tag: String = CustomWorkManagerInitializer::class.java.simpleName

    override fun create(context: Context): WorkScheduler {
        // The default process is set to the package name, so the scheduler treats the app's main
        // process as its primary one.
        val config = Configuration.Builder().setDefaultProcessName(context.applicationContext.packageName).build()
        WorkScheduler.initialize(context, config)

        return WorkScheduler.getInstance(context)
    }

    /**
     * Nothing has to start first, so this initializer can run before any other.
     */
    override fun dependencies(): List<Class<out ComponentInitializer<*>>> {
        return emptyList()
    }
}
