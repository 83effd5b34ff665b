/*
 * Callback that receives a reason string when credentials are invalid.
 */
package credentials

interface InvalidCredentialsListener {
    fun onInvalidCredentials(reason: String)
}
