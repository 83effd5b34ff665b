/*
 * Open base for SDK errors; its companion classifies HTTP codes and maps server codes to
 * ServerError.
 */
package com.lantavia.evrovio.sdk.core

open class EvroVioError{
    companion object{
        /**
         * Both ends inclusive: 400 and 599 give true, 600 gives false.
         */
        fun isHttpErrorCode(errorCode:Int) = errorCode in 400..599

        fun getServerError(errorCode: Int, errorMessage: String? = null): ServerError {
            return when (errorCode) {
                32004 -> ServerError.WrongCredentials
                else -> ServerError.Other(errorCode,errorMessage)
            }
        }
    }
}
