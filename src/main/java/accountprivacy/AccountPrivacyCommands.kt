/*
 * Wraps the account privacy commands of the SDK behind callback-style methods. Each public method
 * builds an ACCOUNT_PRIVACY command from its arguments plus a completion lambda and passes it to
 * AntimalwareClient.instance.execute. When that lambda runs, the response goes through a private
 * on…Result method, which hands it unchanged to the caller's onResult. No state is kept between
 * calls, so no call order is required. A response is either a success value or an
 * AccountPrivacyError, and it arrives only through onResult.
 */
package accountprivacy

import app.resources.AntimalwareClient
import com.lantavia.accountprivacy.sdk.commands.ACCOUNT_PRIVACY
import com.lantavia.accountprivacy.sdk.commands.AccountPrivacyError
import com.lantavia.accountprivacy.sdk.commands.Leak
import com.lantavia.accountprivacy.sdk.commands.ListResponse
import com.lantavia.accountprivacy.sdk.commands.PeriodicCheck
import com.lantavia.evrovio.sdk.core.EvroVioResponse

/**
 * Holds no fields, so the command methods don't depend on one another and can be called in any
 * order.
 */
object AccountPrivacyCommands {

    //add account
    fun addAccount(email: String, onResult: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) {
        // The trailing lambda is the command's completion callback, and `it` is the
        // EvroVioResponse it receives. addAccount itself returns as soon as execute returns.
        AntimalwareClient.instance.execute(ACCOUNT_PRIVACY.CMD_ADD_ACCOUNT(email) {
            onAddAccountResult(onResult, it)
        })
    }

    /**
     * Passes the response on as it is, so the caller sees exactly what the SDK produced. Each
     * command below has a forwarder just like this one.
     */
    private fun onAddAccountResult(
        onResult: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit,
        it: EvroVioResponse<Unit, AccountPrivacyError>
    ) {
        onResult(it)
    }


    //check account
    fun check(shouldCheckTimeLimit: Boolean, onResult: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) {
        // shouldCheckTimeLimit goes to CMD_CHECK unchanged, and the command decides what it means.
        // This check returns only Unit on success, so any findings have to be read through another
        // call, such as listAccounts.
        AntimalwareClient.instance.execute(ACCOUNT_PRIVACY.CMD_CHECK(shouldCheckTimeLimit) {
            onCheckResult(onResult, it)
        })
    }

    private fun onCheckResult(
        onResult: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit,
        it: EvroVioResponse<Unit, AccountPrivacyError>
    ) {
        onResult(it)
    }


    //get periodic check
    fun getPeriodicCheck(onResult: (EvroVioResponse<PeriodicCheck, AccountPrivacyError>) -> Unit) {
        // Unlike most of these commands, this one's success value is a PeriodicCheck, carrying
        // data back rather than Unit.
        AntimalwareClient.instance.execute(ACCOUNT_PRIVACY.CMD_GET_PERIODIC_CHECK {
            onGetPeriodicCheckResult(onResult, it)
        })
    }

    private fun onGetPeriodicCheckResult(
        onResult: (EvroVioResponse<PeriodicCheck, AccountPrivacyError>) -> Unit,
        it: EvroVioResponse<PeriodicCheck, AccountPrivacyError>
    ) {
        onResult(it)
    }


    //list accounts
    fun listAccounts(onResult: (EvroVioResponse<ListResponse, AccountPrivacyError>) -> Unit) {
        // Its success value is a ListResponse, the other command here that returns data.
        AntimalwareClient.instance.execute(ACCOUNT_PRIVACY.CMD_LIST {
            onListResult(onResult, it)
        })
    }

    private fun onListResult(
        onResult: (EvroVioResponse<ListResponse, AccountPrivacyError>) -> Unit,
        it: EvroVioResponse<ListResponse, AccountPrivacyError>
    ) {
        onResult(it)
    }


    //remove account
    fun removeAccount(email: String, onResult: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) {
        // The email is passed as given, with no trimming or format check on this side.
        AntimalwareClient.instance.execute(ACCOUNT_PRIVACY.CMD_REMOVE_ACCOUNT(email) {
            onRemoveAccountResult(onResult, it)
        })
    }

    private fun onRemoveAccountResult(
        onResult: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit,
        it: EvroVioResponse<Unit, AccountPrivacyError>
    ) {
        onResult(it)
    }


    //set periodic check
    fun setPeriodicCheck(status: Boolean, days: Int?, onResult: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) {
        // A null days becomes 3, so setPeriodicCheck(true, null) sends (true, 3). A non-null
        // value, zero or negative included, is sent unchanged. With status false, a day count is
        // still sent.
        AntimalwareClient.instance.execute(ACCOUNT_PRIVACY.CMD_SET_PERIODIC_CHECK(status, days ?: 3) {
            onSetPeriodicCheckResult(onResult, it)
        })
    }

    private fun onSetPeriodicCheckResult(
        onResult: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit,
        it: EvroVioResponse<Unit, AccountPrivacyError>
    ) {
        onResult(it)
    }


    //resend validation
    fun resendValidation(email: String, onResult: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) {
        AntimalwareClient.instance.execute(ACCOUNT_PRIVACY.CMD_RESEND_VALIDATION(email) {
            onResendValidationResult(onResult, it)
        })
    }

    private fun onResendValidationResult(
        onResult: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit,
        it: EvroVioResponse<Unit, AccountPrivacyError>
    ) {
        onResult(it)
    }


    //solve leak
    fun solveLeak(leak: Leak, onResult: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) {
        // The whole Leak object is passed to the command, not just one field of it.
        AntimalwareClient.instance.execute(ACCOUNT_PRIVACY.CMD_SOLVE_LEAK(leak) {
            onSolveLeakResult(onResult, it)
        })
    }

    private fun onSolveLeakResult(
        onResult: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit,
        it: EvroVioResponse<Unit, AccountPrivacyError>
    ) {
        onResult(it)
    }


    //unsolve leak
    fun unsolveLeak(leak: Leak, onResult: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) {
        // Mirrors solveLeak with the same Leak argument, sending CMD_UNSOLVE_LEAK in its place.
        AntimalwareClient.instance.execute(ACCOUNT_PRIVACY.CMD_UNSOLVE_LEAK(leak) {
            onUnsolveLeakResult(onResult, it)
        })
    }

    private fun onUnsolveLeakResult(
        onResult: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit,
        it: EvroVioResponse<Unit, AccountPrivacyError>
    ) {
        onResult(it)
    }


    //validate account
    fun validateAccount(email: String, code: String, onResult: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit) {
        // The email and code are sent together, with no check here that either one is non-empty.
        AntimalwareClient.instance.execute(ACCOUNT_PRIVACY.CMD_VALIDATE_ACCOUNT(email, code) {
            onValidateAccountResult(onResult, it)
        })
    }

    private fun onValidateAccountResult(
        onResult: (EvroVioResponse<Unit, AccountPrivacyError>) -> Unit,
        it: EvroVioResponse<Unit, AccountPrivacyError>
    ) {
        onResult(it)
    }


    /**
     * Prints the email and leak info in plain text.
     */
    fun formatLeak(leak: Leak): String = with(leak) {
        "email: $email, info: $info, name: $name, solved: $solved, timestamp: $timestamp"
    }
}
