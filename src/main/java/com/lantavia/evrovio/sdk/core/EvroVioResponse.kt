package com.lantavia.evrovio.sdk.core

/**
 * Result of an SDK operation: either a Success holding the response or an Error
 */
sealed class EvroVioResponse<out T, out Y : EvroVioError>{
    /**
     * Error fixes T to Nothing and Success fixes Y to Nothing. With `out` variance, either one
     * fits any EvroVioResponse<T, Y>.
     */
    class Error<Y: EvroVioError>(val error: EvroVioResponseError<Y>): EvroVioResponse<Nothing, Y>()
    class Success<T>(val response: T) : EvroVioResponse<T,Nothing>()

    val isError get() = this is Error
    val isSuccess get() = this is Success
}
