package com.lantavia.evrovio.sdk.core

/**
 * Extract the response object from a result (EvroVioResponse.Success)
 * Return null if the result is an error (EvroVioResponse.Error)
 */
fun <T, Y : EvroVioError> EvroVioResponse<T, Y>.getOrNull(): T? {
    // Also returns null when Success holds a null response, so null does not prove an error.
    return when(this){
        is EvroVioResponse.Error -> null
        is EvroVioResponse.Success -> this.response
    }
}

/**
 * Extract the response object from a result (EvroVioResponse.Success)
 * Return default parameter if the result is an error (EvroVioResponse.Error)
 */
fun <T, Y : EvroVioError> EvroVioResponse<T, Y>.getOrDefault(default: T): T {
    // The default is used only on Error. A Success holding null still returns null when T is
    // nullable.
    return when(this){
        is EvroVioResponse.Error -> default
        is EvroVioResponse.Success -> this.response
    }
}
/**
 * Extract the feature error from a result (EvroVioResponse.Error)
 * Return null if the result is an success (EvroVioResponse.Success)
 * Also return null if it is not a feature error (EvroVioResponseError.Feature)
 * Use in order to extract the error type from an EvroVioResponse.Error
 */
fun <T, Y : EvroVioError> EvroVioResponse<T, Y>.getFeatureErrorOrNull(): Y? {
    // Server, Http and other non-Feature errors also give null, so null does not mean success.
    return when(this){
        is EvroVioResponse.Error -> {
            when(val error = this.error) {
                is EvroVioResponseError.Feature -> error.error
                else -> null
            }
        }
        is EvroVioResponse.Success -> null
    }
}

/**
 * Extract the response object with type T from a result (EvroVioResponse<T,Y>)
 * Execute the success lambda and return its value if the result is a success (EvroVioResponse.Success)
 * Also execute the failure lambda and return its value if the result is an error (EvroVioResponse.Error)
 */
fun <T, Y : EvroVioError, U> EvroVioResponse<T, Y>.mapBoth(success: (T) -> U, failure: (EvroVioResponseError<Y>) -> U): U {
    return when(this) {
        is EvroVioResponse.Error -> failure(this.error)
        is EvroVioResponse.Success -> success(this.response)
    }
}

/**
 * Checks if the value is not null, if it is null execute the lambda function returning the error
 * @param error invoked if this object is null.
 * @return This object if it is not null or a [EvroVioResponseError] returned by the [error] function.
 */
inline fun <T,Y: EvroVioError> T?.toResultOr(error: () -> EvroVioResponseError<Y>) : EvroVioResponse<T,Y> {
    // The error lambda runs only when the value is null. Being inline, it can also return from the
    // caller.
    return if(this == null){
        EvroVioResponse.Error(error())
    }else{
        EvroVioResponse.Success(this)
    }
}

/**
 * If the result is a success, return the result transformed based on the function given as argument
 * If the result is and error, then return the same error, keeping the result object unchanged
 */
inline fun <T, Y : EvroVioError, U> EvroVioResponse<T, Y>.andThen(transform: (T) -> EvroVioResponse<U, Y>): EvroVioResponse<U, Y> {
    // An Error is returned as the same instance. Its T is Nothing, so it already fits
    // EvroVioResponse<U, Y>.
    return when (this) {
        is EvroVioResponse.Success -> transform(this.response)
        is EvroVioResponse.Error -> this
    }
}

/**
 * Wrap a T Object to an internal SDK Result Object
 */
fun <T> T?.wrap() = EvroVioResponse.Success(this)

/**
 * Wrap a Y Object to an internal Error Object
 */
fun<T: EvroVioError> T.wrapFeatureError():EvroVioResponseError<T>{
    return EvroVioResponseError.Feature(this)
}

/**
 * Wrap a Y Object to an internal Error Object inside an EvroVioResponse.Error
 */
fun<T: EvroVioError> T.wrapFullError():EvroVioResponse.Error<T>{
    // Always builds a Feature error, never a Server or Http one.
    return EvroVioResponse.Error(EvroVioResponseError.Feature(this))
}

/**
 * Used to convert EvroVioResponse<T,Y> to EvroVioResponse<*,*>
 */
fun <T, Y: EvroVioError, F: EvroVioError> EvroVioResponse<T,Y>.asError():EvroVioResponse<*,*> = this

/**
 * Used to convert EvroVioResponse<T,Y> to EvroVioResponse<*,*>
 */
fun <T, Y: EvroVioError, U> EvroVioResponse<T,Y>.asSuccess():EvroVioResponse<*,*> = this
