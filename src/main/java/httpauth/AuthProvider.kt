/*
 * Describes one authentication scheme that adds headers to requests and decides when its
 * credentials need renewing.
 */
package httpauth

import auth.AuthHeader
import request.RequestBuilder
import response.ClientResponse

interface AuthProvider {
    /**
     * By default a provider applies to a request only while needsRefresh returns true.
     */
    fun isApplicable(request: RequestBuilder): Boolean =
        needsRefresh()

    /**
     * By default every response handed in is treated as unauthorized.
     */
    suspend fun isUnauthorizedResponse(response: ClientResponse):
        Boolean = true

    fun needsRefresh(): Boolean

    fun isAuthHeaderValid(auth: AuthHeader): Boolean

    suspend fun addRequestHeaders(request: RequestBuilder, authHeader: AuthHeader? = null)
}
