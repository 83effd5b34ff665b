package credential

import android.content.Context
import cn.g_2
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.api.Status
import com.google.android.gms.identitycredentials.GetCredentialRequest
import com.google.android.gms.identitycredentials.PendingGetCredentialHandle
import com.google.android.gms.tasks.Task
import credential.d_2
import em.t_2
import em.u_2
import ko.i_2

internal class CredentialClient(context: Context) :
    GoogleApi<Api.ApiOptions.NoOptions>(
        context,
        CredentialApi.API,
        Api.ApiOptions.NO_OPTIONS,
        GoogleApi.Settings.DEFAULT_SETTINGS
    ), g_2 {
    companion object {
        /**
         * Kept in the companion so the request lambda captures only its arguments and never this
         * client instance.
         */
        private fun executeGetCredential(
            request: GetCredentialRequest,
            client: d_2,
            taskCompletionSource: i_2<PendingGetCredentialHandle>
        ) {
            client.B().d5(
                object : AbstractCredentialCallback() {
                    // Only this callback is overridden. Status, result and taskCompletionSource
                    // are handed to u_2.a. Any other callback throws from
                    // AbstractCredentialCallback.
                    override fun C5(status: Status, result: PendingGetCredentialHandle?) {
                        u_2.a(status, result, taskCompletionSource)
                    }
                }, request
            )
        }
    }

    /**
     * The request is captured by the lambda, which forwards the connected client and completion
     * source to executeGetCredential.
     */
    override fun j(request: GetCredentialRequest): Task<PendingGetCredentialHandle> {
        return doRead(
            t_2.a().d(on.d_2.a)
                .b { client, taskCompletionSource ->
                    executeGetCredential(
                        request,
                        client,
                        taskCompletionSource
                    )
                }
                .e(32701)
                .a()
        )
    }
}
