/*
 * Models one stored login with two helpers. fromMap builds an Account from a loosely typed map and
 * returns null when a required field is bad. filterByUrl keeps the accounts whose URL filters
 * contain a given text, in input order, up to a limit.
 */
package accounts

import kotlin.math.min

data class Account(
    val secretId: String,
    val name: String,
    val username: String,
    val password: String,
    val urlFilters: List<String>,
){

    companion object{
        fun filterByUrl(
            accounts: List<Account>,
            matcher: String,
            count: Int,
        ): List<Account> {
            // Every filter contains the empty string, so an empty matcher returns no results
            // rather than all of them.
            if (matcher.isEmpty()) {
                return emptyList()
            }

            val matchingAccounts = mutableListOf<Account>()

            for (account in accounts) {
                val urlFilters = account.urlFilters
                if (urlFilters.isEmpty()) continue

                val matchesExists = urlFilters.any { urlFilter ->
                    urlFilter.contains(matcher)
                }
                if (matchesExists) {
                    matchingAccounts.add(account)
                }
            }

            // Caps the result at count; for example, five matches with count 3 keep the first
            // three.
            return matchingAccounts.take(min(matchingAccounts.size, count))
        }

        fun fromMap(data: Map<String, Any?>): Account? {
            return try {

                // A missing or non-string name or secret_id throws here and ends in null;
                // non-string urls entries are silently dropped.
                val name = data["name"] as String
                val username = data["username"] as String? ?: ""
                val password = data["password"] as String? ?: ""
                val secretId = data["secret_id"] as String
                val urls = data["urls"] as? List<*>

                 Account(secretId = secretId, name = name, username = username , password = password , urlFilters = urls?.filterIsInstance<String>()?.toMutableList() ?: mutableListOf<String>())
            } catch (e: Exception) {

                null
            }
        }
    }
}
