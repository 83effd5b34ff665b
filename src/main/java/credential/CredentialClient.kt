/*
 * Requests a pending get-credential handle from Play services: j wraps the request in a
 * TaskApiCall that GoogleApi runs as a read on a connected d_2 client. Inside,
 * executeGetCredential passes the request and an anonymous callback to client.B().d5, and the
 * callback completes the TaskCompletionSource, so the returned Task ends with the handle or with
 * an ApiException built from the Status.
 */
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
import com.google.android.gms.common.api.internal.TaskApiCall
import com.google.android.gms.common.api.internal.TaskUtil
import com.google.android.gms.tasks.TaskCompletionSource

internal class CredentialClient(context: Context) :
    GoogleApi<Api.ApiOptions.NoOptions>(
        context,
        CredentialApi.API,
        Api.ApiOptions.NO_OPTIONS,
        GoogleApi.Settings.DEFAULT_SETTINGS
    ), g_2 {
    companion object {
        /**
         * Runs on the client GoogleApi supplies; the task stays pending until the callback is
         * invoked.
         */
        private fun executeGetCredential(
            request: GetCredentialRequest,
            client: d_2,
            taskCompletionSource: TaskCompletionSource<PendingGetCredentialHandle>
        ) {
            client.B().d5(
                object : AbstractCredentialCallback() {
                    // Only this callback is overridden. Status, result and taskCompletionSource
                    // are handed to TaskUtil.setResultOrApiException. Any other callback throws from
                    // AbstractCredentialCallback.
                    override fun C5(status: Status, result: PendingGetCredentialHandle?) {
                        TaskUtil.setResultOrApiException(status, result, taskCompletionSource)
                    }
                }, request
            )
        }
    }

    override fun j(request: GetCredentialRequest): Task<PendingGetCredentialHandle> {
        return doRead(
            TaskApiCall.builder<d_2, PendingGetCredentialHandle>().setFeatures(on.d_2.a)
                .run { client, taskCompletionSource ->
                    executeGetCredential(
                        request,
                        client,
                        taskCompletionSource
                    )
                }
                .setMethodKey(32701)
                .build()
        )
    }
}
