/*
 * Keeps one process-wide list of Account objects and locks on the list itself for every access.
 * insertAccounts converts raw maps on a background coroutine and then replaces the list contents,
 * so a copyAccounts call made right after it may still return the old list.
 */
package account

import accounts.Account
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * In-memory account store.
 */
object AccountRepository {

    var accountId: String? = null

    var accountMetadata: Map<String, String>? = null

    private val accounts: MutableList<Account> = mutableListOf()

    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    fun clearAccounts() {
        synchronized(accounts) { accounts.clear() }
    }

    fun insertAccounts(data: List<Map<String, *>>) {
        scope.launch {
            // Maps that Account.fromMap turns into null are dropped, so an all-invalid batch
            // leaves the list empty.
            val mapped = data.mapNotNull { Account.fromMap(it) }
            synchronized(accounts) {
                accounts.clear()
                accounts.addAll(mapped)
            }
        }
    }

    fun copyAccounts(): List<Account> = synchronized(accounts) { accounts.toList() }
}
