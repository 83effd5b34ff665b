/*
 * Builds a RestoreCredentialClient backed by CredentialClientImpl for the given context.
 */
package credentials2

import android.content.Context
import credentialclient.CredentialClientImpl

object CredentialClientFactory {
    @JvmStatic
    fun create(context: Context): RestoreCredentialClient = CredentialClientImpl(context)
}
