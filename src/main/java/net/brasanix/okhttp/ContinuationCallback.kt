package net.brasanix.okhttp

import cz.g_2
import kotlinx.coroutines.CancellableContinuation
import z40.e_2
import z40.f_2
import z40.i0_2
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class ContinuationCallback(
    private val requestData: g_2,
    continuation: CancellableContinuation<i0_2>
) : f_2 {
    private val continuation: CancellableContinuation<i0_2> = continuation as CancellableContinuation<i0_2>

    override fun a(call: e_2, e: IOException) {
        // A cancelled continuation is left alone, so cancellation is not reported as an I/O error.
        if (continuation.isCancelled) return
        continuation.resumeWithException(mapException(requestData, e))
    }

    override fun b(call: e_2, response: i0_2) {
        if (!call.m()) {
            continuation.resume(response)
        }
    }
}
