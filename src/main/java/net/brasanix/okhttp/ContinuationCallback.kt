/*
 * Completes a suspended coroutine from OkHttp's asynchronous callback. A failure resumes it with
 * mapException's result for requestData and the IOException, unless the continuation is already
 * cancelled. A response resumes it only if the call was not canceled.
 */
package net.brasanix.okhttp

import cz.g_2
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class ContinuationCallback(
    private val requestData: g_2,
    continuation: CancellableContinuation<Response>
) : Callback {
    private val continuation: CancellableContinuation<Response> = continuation as CancellableContinuation<Response>

    override fun onFailure(call: Call, e: IOException) {
        if (continuation.isCancelled) return
        continuation.resumeWithException(mapException(requestData, e))
    }

    override fun onResponse(call: Call, response: Response) {
        if (!call.isCanceled()) {
            continuation.resume(response)
        }
    }
}
