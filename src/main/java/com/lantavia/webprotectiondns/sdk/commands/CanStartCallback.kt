/*
 * Turns a callback that receives an EvroVioResponse into a result for a suspended coroutine:
 * success resumes it with true, and error resumes it with false.
 */
package com.lantavia.webprotectiondns.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class CanStartCallback(private val continuation: Continuation<Boolean>) :
    (EvroVioResponse<Unit, FentaRelError>) -> Unit {
    override fun invoke(result: EvroVioResponse<Unit, FentaRelError>) {
        // Any error payload is dropped here, so the waiting coroutine only learns whether the call
        // succeeded.
        val response = when (result) {
            is EvroVioResponse.Success -> true
            is EvroVioResponse.Error -> false
        }
        continuation.resume(response)
    }
}
