/*
 * Gives identity-credential callbacks a base in which all five overridden result methods throw
 * UnsupportedOperationException, so a subclass overrides only the result it expects and any other
 * delivery raises at once. CredentialClient subclasses it anonymously and overrides just the
 * method taking a Status and a PendingGetCredentialHandle.
 */
package credential

import com.google.android.gms.common.api.Status
import com.google.android.gms.identitycredentials.ClearRegistryResponse
import com.google.android.gms.identitycredentials.PendingGetCredentialHandle
import com.google.android.gms.identitycredentials.PendingImportCredentialsHandle
import com.google.android.gms.identitycredentials.RegisterExportResponse
import com.google.android.gms.identitycredentials.RegistrationResponse
import credential.a_2

internal abstract class AbstractCredentialCallback : a_2.a_3() {
    override fun C5(status: Status, result: PendingGetCredentialHandle?) {
        throw UnsupportedOperationException()
    }

    override fun X0(status: Status, result: PendingImportCredentialsHandle?) {
        throw UnsupportedOperationException()
    }

    override fun s6(status: Status, result: RegisterExportResponse?) {
        throw UnsupportedOperationException()
    }

    override fun E4(status: Status, result: ClearRegistryResponse?) {
        throw UnsupportedOperationException()
    }

    override fun e6(status: Status, result: RegistrationResponse?) {
        throw UnsupportedOperationException()
    }
}
