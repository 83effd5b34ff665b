/*
 * Declares the restore-credential operations of the Play services block store API, each returning
 * an asynchronous Task, under an API key that takes no options.
 */
package credentials2

import com.google.android.gms.auth.blockstore.restorecredential.ClearRestoreCredentialRequest
import com.google.android.gms.auth.blockstore.restorecredential.CreateRestoreCredentialRequest
import com.google.android.gms.auth.blockstore.restorecredential.CreateRestoreCredentialResponse
import com.google.android.gms.auth.blockstore.restorecredential.GetRestoreCredentialRequest
import com.google.android.gms.auth.blockstore.restorecredential.GetRestoreCredentialResponse
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.HasApiKey
import com.google.android.gms.tasks.Task

interface RestoreCredentialClient : HasApiKey<Api.ApiOptions.NoOptions> {

    /**
     * The Task resolves to a Boolean result of the clear request.
     */
    fun clearCredential(request: ClearRestoreCredentialRequest): Task<Boolean>

    /**
     * Reads a stored restore credential described by the request.
     */
    fun getCredential(request: GetRestoreCredentialRequest): Task<GetRestoreCredentialResponse>

    /**
     * Creates and stores a restore credential, resolving to the response from the service.
     */
    fun createCredential(request: CreateRestoreCredentialRequest): Task<CreateRestoreCredentialResponse>
}
