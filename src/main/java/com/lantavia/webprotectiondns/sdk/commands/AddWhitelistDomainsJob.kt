/*
 * Stores the command's whitelist domains, then reports success to the callback on the main
 * dispatcher.
 */
package com.lantavia.webprotectiondns.sdk.commands

import dns.benchmark.DomainsWhitelistSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addWhitelistDomains(cmd: WEB_PROTECTION.CMD_ADD_WHITELIST_DOMAINS) {
    // The success callback only runs after this call returns, so it follows the stored change.
    DomainsWhitelistSettings.addDomains(cmd.domains)

    // The callback is delivered on the main thread
    withContext(Dispatchers.Main) {
        addWhitelistDomainsCallback(cmd)
    }
}
