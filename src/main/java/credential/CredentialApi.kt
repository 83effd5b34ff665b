/*
 * Defines the Play services Api entry for identity credentials: a client key, a builder that
 * constructs d_2 clients, and the Api object that binds both under one name. CredentialClient
 * hands API to its GoogleApi superclass, so the client its calls run on is a d_2 made by this
 * builder.
 */
package credential

import android.content.Context
import android.os.Looper
import com.google.android.gms.common.api.Api
import credential.d_2
import com.google.android.gms.common.api.internal.ConnectionCallbacks
import com.google.android.gms.common.api.internal.OnConnectionFailedListener
import com.google.android.gms.common.internal.ClientSettings

/**
 * Identity credentials [Api] definition together with its client key and client builder.
 */
internal object CredentialApi {
    val CLIENT_KEY = Api.ClientKey<d_2>()
    val CLIENT_BUILDER =
        object : Api.AbstractClientBuilder<d_2, Api.ApiOptions.NoOptions>() {
            override fun buildClient(
                context: Context,
                looper: Looper,
                commonSettings: ClientSettings,
                apiOptions: Api.ApiOptions.NoOptions,
                connectedListener: ConnectionCallbacks,
                connectionFailedListener: OnConnectionFailedListener
            ): d_2 {
                // apiOptions is not forwarded, since the NoOptions type carries no settings.
                return d_2(
                    context,
                    looper,
                    commonSettings,
                    connectedListener,
                    connectionFailedListener
                )
            }
        }

    /**
     * The name, builder and key stay paired here, and the key's type parameter must match the
     * builder's client type d_2.
     */
    val API: Api<Api.ApiOptions.NoOptions> =
        Api("IdentityCredentials.API", CLIENT_BUILDER, CLIENT_KEY)
}
