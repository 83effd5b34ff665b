package com.lantavia.accountprivacy.sdk.commands

import app.diagnostics.SdkLogger
import com.lantavia.evrovio.sdk.core.Commands
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.sdk.core.ModuleState
import com.lantavia.evrovio.sdk.core.ServerError

/**
 * Base for every Account Privacy command. Each subclass passes its own typed callback as
 * cmdCallback, so execute and sendCallbackError report through one field whatever the result type.
 */
open class ACCOUNT_PRIVACY<T>(
    /**
     * Callback used to report command status.
     */
    val cmdCallback: (EvroVioResponse<T, AccountPrivacyError>) -> Unit
) : Commands() {


    /**
     * Event sent when a periodic check has completed.
     */
    class EVT_ON_PERIODIC_CHECK_COMPLETED(
        val newLeaksFound: Boolean
    ) : Events()

    /**
     * Adds an email for Account Privacy to check.
     * The email will need to be verified with a verification code before actually adding it to the
     * list of emails to check for leaks.
     */
    class CMD_ADD_ACCOUNT(
        val email: String,
        // Callback used to report command status.
        val callback: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit
    ) : ACCOUNT_PRIVACY<Unit>(cmdCallback = callback)


    /**
     * Checks if there are breaches for all the emails.
     * Once this execution is finished the result can be obtained by using the [CMD_LIST]
     */
    class CMD_CHECK(
        val shouldCheckTimeLimit: Boolean,
        // Callback used to report command status.
        val callback: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit
    ) : ACCOUNT_PRIVACY<Unit>(cmdCallback = callback)

    /**
     * List user saved accounts and it's leaks.
     */
    class CMD_LIST(
        // Callback used to report command status and the store of email addresses with leaks
        val callback: (EvroVioResponse<ListResponse, AccountPrivacyError>) -> Unit
    ) : ACCOUNT_PRIVACY<ListResponse>(cmdCallback = callback)

    /**
     * Marks a leak as solved.
     * This means that the user has taken the necessary measures
     * to protect his account from this leak.
     * The leak will no longer be checked for unless it is reverted by
     * [CMD_UNSOLVE_LEAK] first.
     */
    class CMD_SOLVE_LEAK(
        val leak: Leak,
        // Callback used to report command status.
        val callback: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit
    ) : ACCOUNT_PRIVACY<Unit>(cmdCallback = callback)

    /**
     * Unmarks a leak as solved.
     * This means that this leak from now on will be checked for
     * as any other leak.
     */
    class CMD_UNSOLVE_LEAK(
        val leak: Leak,
        // Callback used to report command status.
        val callback: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit
    ) : ACCOUNT_PRIVACY<Unit>(cmdCallback = callback)

    /**
     * Remove a saved account.
     */
    class CMD_REMOVE_ACCOUNT(
        val email: String,
        // Callback used to report command status.
        val callback: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit
    ) : ACCOUNT_PRIVACY<Unit>(cmdCallback = callback)

    /**
     * Resends a verification code to email so we can add it
     */
    class CMD_RESEND_VALIDATION(
        val email: String,
        // Callback used to report command status.
        val callback: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit
    ) : ACCOUNT_PRIVACY<Unit>(cmdCallback = callback)

    /**
     * Validates the code sent to the email so we can add it
     */
    class CMD_VALIDATE_ACCOUNT(
        val email: String,
        val code: String,
        // Callback used to report command status.
        val callback: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit
    ) : ACCOUNT_PRIVACY<Unit>(cmdCallback = callback)


    /**
     * Enable/disable periodic scan of all checked accounts.
     */
    class CMD_SET_PERIODIC_CHECK(
        val status: Boolean,
        val days: Int = 3,
        // Callback used to report command status.
        val callback: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit
    ) : ACCOUNT_PRIVACY<Unit>(cmdCallback = callback)

    /**
     * Get the status and the period of time in which the accounts are schedule to be checked
     */
    class CMD_GET_PERIODIC_CHECK(
        // Callback used to report command status and the periodic check settings
        val callback: (EvroVioResponse<PeriodicCheck, AccountPrivacyError>) -> Unit
    ) : ACCOUNT_PRIVACY<PeriodicCheck>(cmdCallback = callback)

    companion object {
        private const val TAG = "ACCOUNT_PRIVACY"
    }

    /**
     * Executes the current command.
     */
    override fun execute() {
        // Without the "acc_privacy" feature, the command never reaches the handler. The caller
        // still gets a NoSubscription error through its callback, so it is not left waiting for a
        // result.
        if (!hasFeatures()) {
            val msg = "No subscription for command: ${this.javaClass.name}"
            SdkLogger.errorWithTag(TAG, msg)
            @Suppress("UNCHECKED_CAST")
            val response = EvroVioResponse.Error(
                EvroVioResponseError.Server(ServerError.NoSubscription)
            ) as EvroVioResponse<T, AccountPrivacyError>
            // The error is logged before the callback runs, so the log entry exists even if the
            // callback throws.
            log(response)
            cmdCallback.invoke(response)
            return
        }

        // This is reached only when the feature check above has passed; the command object itself
        // is handed over.
        CommandsHandlerImpl.sendAccountPrivacyCommand(this)
    }

    /**
     * [List] of features that this command depends on.
     */
    override val features: List<String> get() = listOf("acc_privacy")

    /**
     * [ModuleState] of the module that implements the command.
     */
    override val moduleState: ModuleState? get() = CommandsHandlerImpl.accountPrivacyState

    /**
     * Check if the corresponding module that implements the command is set.
     */
    override fun isModuleSet(): Boolean = CommandsHandlerImpl.isModuleInitialized()

    /**
     * Wraps a framework-level error as a response, so each subclass's caller receives it through
     * the same callback used for normal results.
     */
    @Suppress("UNCHECKED_CAST")
    override fun sendCallbackError(error: EvroVioResponseError<out EvroVioError>) {
        cmdCallback.invoke(EvroVioResponse.Error(error as EvroVioResponseError<AccountPrivacyError>))
    }


}
