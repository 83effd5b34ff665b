package com.lantavia.accountprivacy.sdk.commands

/**
 * Answer of CMD_LIST: the saved accounts with their leaks, and the limits from the server.
 */
class ListResponse {
    var scanLimit: Int = 0
    var inventoryLimit: Int = 0
    var inventory: List<Account> = emptyList()
}
