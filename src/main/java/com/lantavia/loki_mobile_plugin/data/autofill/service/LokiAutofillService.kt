/*
 * Autofill service entry point that passes fill and save requests to an AutofillHandler built once
 * in onCreate. Each request resolves this app's own launcher activity class and hands it over
 * together with the request and callback; if no launcher activity resolves, the request fails.
 * Fill requests also report whether strong biometrics, or from API 30 on a device credential, can
 * authenticate the user.
 */
package com.lantavia.loki_mobile_plugin.data.autofill.service

import android.os.Build
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import androidx.biometric.BiometricManager
import autofill.AutofillDatasetBuilder
import autofill2.AutofillIntentFactory
import autofill5.AutofillHandler

class LokiAutofillService : AutofillService() {
    /**
     * Assigned in onCreate, which the system runs before any fill or save callback; reading it
     * earlier throws.
     */
    private lateinit var handler: AutofillHandler

    private fun isAuthenticatorAvailable(): Boolean {
        // The credential-or-biometric combination is requested only from API 30 on; older levels
        // check strong biometrics alone.
        val canAuthenticate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager.from(this).canAuthenticate(
                BiometricManager.Authenticators.DEVICE_CREDENTIAL or
                    BiometricManager.Authenticators.BIOMETRIC_STRONG,
            )
        } else {
            BiometricManager.from(this).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }

        // Any other status, such as nothing enrolled or no hardware, yields false.
        return canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS
    }

    override fun onConnected() = super.onConnected()

    override fun onCreate() {
        super.onCreate()
        val datasetBuilder = AutofillDatasetBuilder(this)
        val autofillIntentFactory = AutofillIntentFactory(this)
        handler = AutofillHandler(autofillIntentFactory, datasetBuilder)
    }

    override fun onFillRequest(request: FillRequest, cancellationSignal: CancellationSignal, callback: FillCallback) {
        // packageName is this service's own package, not the package of the app being filled.
        val launcherIntent = packageManager.getLaunchIntentForPackage(packageName)
        val launcherActivityClassName = launcherIntent?.component?.className

        if (launcherActivityClassName != null) {
            handler.handleAutofill(isAuthenticatorAvailable(), launcherActivityClassName, packageName, request, cancellationSignal, callback)
        } else {
            callback.onFailure(null)
        }
    }

    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        // Below API 28 the save is reported as successful without reaching the handler.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            callback.onSuccess()
            return
        }

        val launcherIntent = packageManager.getLaunchIntentForPackage(packageName)
        val launcherActivityClassName = launcherIntent?.component?.className

        if (launcherActivityClassName != null) {
            handler.handleSaveRequest(this, launcherActivityClassName, request, callback)
        } else {
            callback.onFailure(null)
        }
    }

    override fun onDisconnected() = super.onDisconnected()
}
