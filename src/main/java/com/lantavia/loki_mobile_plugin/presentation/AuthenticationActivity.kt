/*
 * Gates an autofill dataset behind a biometric or device-credential prompt that is shown as soon
 * as the activity is created. On success it builds a Dataset from the intent that started the
 * activity and returns it as the authentication result with RESULT_OK. An authentication error, or
 * a dataset that comes back null, ends with RESULT_CANCELED. In every case the activity finishes.
 */
package com.lantavia.loki_mobile_plugin.presentation

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.service.autofill.Dataset
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.inline.buildDataset
import autofill.AutofillDatasetBuilder
import com.lantavia.security.R

class AuthenticationActivity : FragmentActivity() {
    /**
     * Created in onCreate before the prompt starts, because the success path needs it.
     */
    private lateinit var datasetBuilder: AutofillDatasetBuilder

    private fun startBiometricPrompt() {
        // Callbacks run on the main thread, so setResult and finish are called there.
        val executor = ContextCompat.getMainExecutor(this)
        val biometricPrompt = BiometricPrompt(
            this,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                // Covers user cancel, the negative button and lockouts; a single unrecognised
                // attempt goes to onAuthenticationFailed, which is not overridden, so the prompt
                // stays open.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    cancelAuthentication()
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    completeAuthentication()
                }
            },
        )

        // Mirrors the service's availability check: device credential is added only from API 30,
        // so on API 29 only strong biometrics are allowed.
        val allowedAuthenticators = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager.Authenticators.DEVICE_CREDENTIAL or
                BiometricManager.Authenticators.BIOMETRIC_STRONG
        } else {
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        }

        val promptInfoBuilder = BiometricPrompt.PromptInfo.Builder()
            .setTitle(this.getString(R.string.autofill_prompt_title))
            .setAllowedAuthenticators(allowedAuthenticators)

        // Without device credential the prompt needs its own cancel button.
        if (allowedAuthenticators == BiometricManager.Authenticators.BIOMETRIC_STRONG) {
            promptInfoBuilder.setNegativeButtonText(this.getString(R.string.autofill_prompt_negative_button))
        }

        biometricPrompt.authenticate(promptInfoBuilder.build())
    }

    private fun cancelAuthentication() {
        setResult(RESULT_CANCELED)
        finish()
    }

    private fun completeAuthentication() {
        val intent = intent
        // A null result means no dataset could be built from the launching intent, and the request
        // is cancelled instead.
        val dataset = intent.buildDataset(datasetBuilder)

        if (dataset != null) {
            returnDataset(dataset)
        } else {
            cancelAuthentication()
        }
    }

    private fun returnDataset(dataset: Dataset) {
        // The autofill framework reads the Dataset from EXTRA_AUTHENTICATION_RESULT and uses it to
        // fill the fields.
        val resultIntent = Intent().putExtra(
            android.view.autofill.AutofillManager.EXTRA_AUTHENTICATION_RESULT,
            dataset,
        )

        setResult(RESULT_OK, resultIntent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        datasetBuilder = AutofillDatasetBuilder(this)
        startBiometricPrompt()
    }
}
