/*
 * Shows a biometric prompt whose visibility follows a shared repository flag: while the observed
 * shouldShowPrompt value is true the fragment authenticates, and when it turns false it cancels
 * the prompt. The prompt is built once in onCreate with an AuthCallback that writes results back
 * into the same repository (state 1 on success, 3 on a rejected attempt) and switches
 * AppLockManager lock modes on lockout errors. Any error, destruction of the fragment, or a
 * configuration change (which removes the fragment) ends with the flag set to false.
 */
package app.ui2

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import antitheft2.AppLockManager
import antitheft2.BiometricsPrompt
import antitheft2.BiometricsRepositoryProvider
import applockres.R
import java.util.concurrent.Executor

class BiometricFragment : Fragment() {

    var biometricPrompt: BiometricPrompt? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // createBiometricPrompt returns null when no context is available, and then authenticate
        // and cancelAuthentication become no-ops through the safe calls.
        biometricPrompt = createBiometricPrompt(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_biometric_auth, container,false)
    }

    /**
     * The flag is reset before the superclass teardown, so the repository stops asking for a
     * prompt once this fragment is gone.
     */
    override fun onDestroy() {
        // mark this fragment as not launched
        BiometricsRepositoryProvider.repository.setShouldShowPrompt(false)

        super.onDestroy()
    }

    fun createBiometricPrompt(context: Context?): BiometricPrompt? {
        context ?: return null
        val executor: Executor = ContextCompat.getMainExecutor(context)
        val callback = AuthCallback()
        // The prompt is tied to this fragment's lifecycle, and its callbacks run on the main
        // thread through the main executor.
        return BiometricPrompt((this), executor, callback)
    }

    /**
     * The context is only checked for null. The prompt text and options come entirely from
     * BiometricsPrompt.buildPromptInfo.
     */
    fun authenticate(context: Context?) {
        context ?: return
        val promptInfo = BiometricsPrompt.buildPromptInfo()
        biometricPrompt?.authenticate(promptInfo)
    }

    /**
     * The fragment is removed rather than kept across rotation or other configuration changes.
     * Removal leads to onDestroy, which clears the shared flag.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        (activity?.supportFragmentManager?.beginTransaction()
            ?.remove(this)
            ?.commit())
        super.onConfigurationChanged(newConfig)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is scoped to viewLifecycleOwner, so prompt requests are acted on only while
        // the view exists.
        BiometricsRepositoryProvider.repository.shouldShowPrompt.observe(
            (viewLifecycleOwner)
        ) { b ->
            if (b) {
                authenticate((context))
            } else {
                biometricPrompt?.cancelAuthentication()
            }
        }
    }

    /**
     * AuthCallback is a nested class, not an inner one, so it holds no fragment reference and
     * reports only through singletons.
     */
    class AuthCallback : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errorCode, errString)
            // Any other error code, such as a user cancel, skips both branches and only clears the
            // flag below.
            when (errorCode) {
                BiometricPrompt.ERROR_LOCKOUT -> {
                    // too many attempts, biometrics temporarily locked out (auto lock: the lockout
                    // key with its timestamp, cleared after 30 s by BiometricsPrompt.isSessionExpired)
                    AppLockManager.getInstance().setAutoLockEnabled(true)
                }
                BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> {
                    // biometrics locked out until the device credential is used (smart lock: the
                    // permanent-lockout key)
                    AppLockManager.getInstance().setSmartLockEnabled(true)
                }
            }

            // Every error clears the flag. The observer then calls cancelAuthentication on a
            // prompt that may already be closed.
            BiometricsRepositoryProvider.repository.setShouldShowPrompt(false)
        }

        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()

            // Called for each attempt that is not recognised. The prompt stays open, so this can
            // fire several times before success or an error.
            BiometricsRepositoryProvider.repository.setBiometricState(3)
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(result)
            // Success records the state but leaves shouldShowPrompt unchanged.
            BiometricsRepositoryProvider.repository.setBiometricState(1)
        }
    }
}
