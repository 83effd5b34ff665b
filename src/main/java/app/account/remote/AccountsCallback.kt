/*
 * Receives an integer result code and a mutable list of accounts.
 */
package app.account.remote

import com.lantavia.accountprivacy.sdk.commands.Account

interface AccountsCallback {
    fun onResult(result: Int, accounts: MutableList<Account>)
}
