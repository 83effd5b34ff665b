/*
 * Factories that build a fresh Account or Leak from the given values. The receiver is never read,
 * so they can be called on a null reference.
 */
package com.lantavia.accountprivacy.sdk.commands

fun Account?.createAccount(
    email: String?,
    confirmed: Boolean,
    leaks: List<Leak>?,
    isAccountAdded: Boolean?
): Account {
    val account = Account()
    account.email = email
    account.confirmed = confirmed
    account.leaks = leaks
    account.isAccountAdded = isAccountAdded

    return account
}

/**
 * Passing null timestamp or solved replaces the -1 defaults that Leak would otherwise keep.
 */
fun Leak?.createLeak(
    name: String?,
    email: String?,
    timestamp: Long?,
    info: Collection<String>?,
    solved: Int?,
): Leak {
    val leak = Leak()
    leak.name = name
    leak.email = email
    leak.timestamp = timestamp
    leak.info = info
    leak.solved = solved

    return leak
}
