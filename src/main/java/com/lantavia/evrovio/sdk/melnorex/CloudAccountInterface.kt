/*
 * Declares account operations (profile, groups and context switching) whose results arrive through
 * untyped EvroVioResponse callbacks.
 */
package com.lantavia.evrovio.sdk.melnorex

import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioResponse

interface CloudAccountInterface {
    fun getAccountInfo(callback: ((EvroVioResponse<*, *>) -> Unit))

    /**
     * Both flags default to false when omitted.
     */
    fun getGroups(callback: ((EvroVioResponse<*, *>) -> Unit), useCache: Boolean = false, includeContextSubscription: Boolean = false)

    fun switchContext(contextId: String, callback: (EvroVioResponse<*, *>) -> Unit)
    /**
     * Unlike the other methods here, this returns its response directly instead of through a
     * callback.
     */
    fun updateClientId(nimbusClientId: String): EvroVioResponse<Any, EvroVioError>

}
