/*
 * Collects the auth providers and the rule that decides whether a response counts as unauthorized.
 */
package httpauth

import http.StatusCode
import response.ClientResponse

class AuthConfig {
    val providers = mutableListOf<AuthProvider>()
    /**
     * By default only a 401 Unauthorized status counts.
     */
    var unauthorizedCheck: suspend (ClientResponse) -> Boolean = { call ->
        call.status == StatusCode.unauthorized
    }
}
