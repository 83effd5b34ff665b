package com.lantavia.evrovio.sdk.core

import com.bd.android.shared.BDUtils
import com.bd.android.shared.logging.FileLogging
import com.lantavia.evrovio.sdk.melnorex.ACCOUNT
import com.lantavia.evrovio.sdk.melnorex.SubscriptionApi
import com.lantavia.evrovio.sdk.melnorex.WrongCredentialsReason
import app.events.EventDispatcher
import app.diagnostics.SdkLogger
import connect.login.ConnectHelper

internal class SDKManagerImpl : SDKManager {

    /**
     * Performs all necessary checks before a command is sent
     * (e.g. SDK initialized, user is logged-in, Internet connectivity etc.)
     */
    override fun canSendCommand(cmd: Commands): Boolean {
        // Checks run in this fixed order. The first failure sends one callback error, logs it on
        // the command and returns false, so later checks never run.
        // EvroVioProvider.setData runs only at the end of a successful initialize, so a null
        // appId means the SDK is not initialized.
        if (EvroVioProvider.appId == null) {
            val error = EvroVioResponseError.InvalidConfiguration.Builder
            cmd.sendCallbackError(error)

            SdkLogger.verboseWithSdkTag("SDK not initialized. Cannot send command: $cmd")
            cmd.log(EvroVioResponse.Error(error))

            return false
        }

        // Ensure we are always logged in
        if (!ConnectHelper.isLoggedIn()) {
            val error = EvroVioResponseError.NotLoggedIn
            cmd.sendCallbackError(error)

            SdkLogger.verboseWithSdkTag("Not logged in. Disabling all.")
            cmd.log(EvroVioResponse.Error(error))

            // A logged-out user triggers a logout event and clears cached features on every
            // attempted command, not just once.
            EventDispatcher.dispatch(
                ACCOUNT.EVT_WRONG_CREDENTIALS(WrongCredentialsReason.LOGOUT))

            FeaturesManager.clearFeatures()

            return false
        }

        // Commands that do not need internet skip the connectivity check and can run offline.
        if (cmd.internetRequired && !BDUtils.isInternetOn(EvroVioProvider.context)) {
            val error = ServerError.NoInternet
            cmd.sendCallbackError(EvroVioResponseError.Server(error))

            SdkLogger.verboseWithSdkTag("Required but no internet for command: $cmd")
            cmd.log(EvroVioResponse.Error(EvroVioResponseError.Server(error)))
            return false
        }

        if (!cmd.isModuleSet()) {
            SdkLogger.errorWithSdkTag("Module is not set for command: $cmd")
            val error = EvroVioResponseError.InvalidConfiguration.MissingConfiguration
            cmd.log(EvroVioResponse.Error(error))

            FileLogging.logToFile("Module is not set for command: ${cmd.getCommandName()}")
            cmd.sendCallbackError(error)
            return false
        }

        // Feature state is refreshed only when every check passed.
        FeaturesManager.updateFeaturesState()

        return true
    }

    override fun getSubscriptionFeatures(): List<String> {
        // BD products use the locally cached feature set. Other apps query SubscriptionApi by app
        // id, and a null app id yields an empty list.
        return if (EvroVioProvider.isBdProduct) {
            FeaturesManager.getEvroVioFeatures().toList()
        } else {
            val appId = EvroVioProvider.appId
            (appId?.let {
                SubscriptionApi.getSubscriptionFeatures(it)
            } ?: listOf())
        }
    }

    override fun sendCommand(cmd: Commands) {
        // No extra callback here, because canSendCommand has already reported the error to the
        // command.
        if (!canSendCommand(cmd)) {
            SdkLogger.verboseWithSdkTag("Cannot send command: $cmd")
            return
        }

        FileLogging.logToFile("Sending command: ${cmd.getCommandName()}")
        cmd.execute()
    }
}
