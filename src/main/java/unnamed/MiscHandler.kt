/*
 * Dispatches miscellaneous platform-channel calls: a toast, the external public directory path for
 * a given type, and Google sign-in through Credential Manager. handleMethodCall maps the method
 * name to a MiscMethod and answers the first two cases at once. The sign-in case starts a
 * coroutine in the activity's lifecycle scope and answers the result later from inside it. In that
 * case the result is settled after handleMethodCall has already returned true. Errors from the
 * credential flow are mapped to CredentialErrorType codes so the Dart side can tell cancellation,
 * misconfiguration and a missing credential apart.
 */
package unnamed

import android.os.Environment
import androidx.activity.ComponentActivity
import androidx.credentials.Credential
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.lifecycleScope
import app.util4.AppLog
import app.util4.ToastHelper
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import handler.ActivityResultListener
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.launch
import misc.MiscMethod
import credential2.CredentialErrorType

class MiscHandler : ActivityResultListener {
    companion object {
        private val TAG = MiscHandler::class.java.simpleName
    }

    override fun handleMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: ComponentActivity,
        channel: MethodChannel?
    ): Boolean {
        // A null mapping returns false so another handler may take the call.
        val operation = MiscMethod.fromMethod(call.method)
            ?: return false
        when (operation) {
            MiscMethod.SHOW_TOAST -> {
                // Arguments of the wrong type become null through the safe casts, and ToastHelper
                // receives them as they are.
                ToastHelper.showToast(
                    activity,
                    call.argument<Any>("message") as? String,
                    call.argument<Any>("withLongDuration") as? Boolean
                )
                result.success(null)
            }

            MiscMethod.GET_EXTERNAL_STORAGE_PUBLIC_DIRECTORY -> {
                // A missing type argument is passed on as null to
                // Environment.getExternalStoragePublicDirectory.
                result.success(getPublicDirectory(call.argument<String>("type")))
            }

            MiscMethod.GOOGLE_SIGN_IN -> {
                val serverClientId = call.argument<Any>("serverClientId") as? String
                // Sign-in cannot start without a server client id, so a missing or non-string
                // value is rejected at once with a dedicated error code.
                if (serverClientId != null) {
                    handleGoogleSignIn(
                        serverClientId, activity, result
                    )
                } else {
                    result.error(
                        "googleSignInNecessaryInputNotProvidedError",
                        "googleSignInNecessaryInputNotProvidedError",
                        null
                    )
                }
            }

        }
        // True means only that the call was recognised; for sign-in the result has not been
        // answered yet.
        return true
    }

    fun getPublicDirectory(type: String?): String {
        return Environment.getExternalStoragePublicDirectory(type).toString()
    }

    fun handleGoogleSignIn(
        serverClientId: String, activity: ComponentActivity, result: MethodChannel.Result
    ) {
        // getCredential is a suspend function that shows system UI, so it runs in a coroutine
        // bound to the activity's lifecycle instead of blocking the caller.
        activity.lifecycleScope.launch {
            val googleIdOption: GetSignInWithGoogleOption =
                GetSignInWithGoogleOption.Builder(serverClientId).build()

            try {

                val request: GetCredentialRequest =
                    GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build()

                val credentialManager: CredentialManager =
                    CredentialManager.create(activity.applicationContext)
                val getCredentialResponse: GetCredentialResponse =
                    credentialManager.getCredential(activity, request)

                // Extract credential from the result.
                val credential: Credential = getCredentialResponse.credential

                // Only a Google ID token credential carries an idToken. Any other credential type
                // is answered with an error that names the type received.
                if (credential.type == "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL") {
                    val googleIdTokenCredential =
                        GoogleIdTokenCredential.createFrom(credential.data)

                    AppLog.info(TAG, "Retrieved id token")
                    result.success(googleIdTokenCredential.idToken)
                } else {
                    result.error(
                        "googleSignInGenericError",
                        "Google sign-in failed: Incorrect credential type ${credential.type}",
                        null
                    )
                }
            } catch (e: GetCredentialException) {
                // The specific subclasses are checked before the else branch, so for example a
                // user dismissing the picker yields TYPE_USER_CANCELLED while an unlisted subclass
                // yields OTHER_ERROR.
                val errorType = when (e) {
                    is GetCredentialCancellationException -> {
                        CredentialErrorType.TYPE_USER_CANCELLED
                    }

                    is GetCredentialProviderConfigurationException -> {
                        CredentialErrorType.TYPE_GET_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION
                    }

                    is NoCredentialException -> {
                        CredentialErrorType.TYPE_NO_CREDENTIAL
                    }

                    else -> {
                        CredentialErrorType.OTHER_ERROR
                    }
                }
                // When the exception has no message, the generic text is used as the message, and
                // the exception itself is passed as error details.
                result.error(
                    errorType.code, e.message ?: "googleSignInGenericError", e
                )
                AppLog.error(TAG, "Google sign-in failed", e)
            } catch (e: Exception) {
                // Exceptions outside GetCredentialException have no mapped code, so the exception
                // message doubles as both code and message, with the same fallback text.
                result.error(
                    e.message ?: "googleSignInGenericError",
                    e.message ?: "googleSignInGenericError",
                    e
                )
                AppLog.error(TAG, "Google sign-in failed", e)
            }
        }
    }

}
