package com.lantavia.evrovio.util

import r30.b2_2
import r30.f1_2
import r30.p0_2
import r30.v2_2
import kotlin.coroutines.CoroutineContext

/**
 * Custom service coroutine scope implementation
 */
class ServiceCoroutineScope : p0_2 {
    private val serviceJob = v2_2.b(null, 1, null)
    /**
     * Recomputed on each read, but always combined with the same serviceJob instance.
     */
    override val coroutineContext: CoroutineContext
        get() = f1_2.c() + serviceJob

    /**
     * Cancels coroutine scope reference
     */
    fun cancel() {
        b2_2.a_2.a(serviceJob, null, 1, null)
    }
}
