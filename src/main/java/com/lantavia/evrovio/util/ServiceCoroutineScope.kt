/*
 * Gives services a coroutine scope that runs on the main thread and whose children fail
 * independently.
 */
package com.lantavia.evrovio.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/**
 * Custom service coroutine scope implementation
 */
class ServiceCoroutineScope : CoroutineScope {
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings. After cancel() the job
     * stays cancelled, so anything launched in this scope afterwards is cancelled at once, and a
     * new instance is needed.
     */
    private val serviceJob = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + serviceJob

    /**
     * Cancels coroutine scope reference
     */
    fun cancel() {
        serviceJob.cancel()
    }
}
