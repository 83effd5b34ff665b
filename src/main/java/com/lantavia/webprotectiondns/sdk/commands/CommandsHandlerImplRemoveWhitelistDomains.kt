/*
 * Removes the command's domains from the whitelist settings first, then switches to the Main
 * dispatcher and passes the same command to the main-thread step.
 */
package com.lantavia.webprotectiondns.sdk.commands

import dns.benchmark.DomainsWhitelistSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeWhitelistDomains(cmd: WEB_PROTECTION.CMD_REMOVE_WHITELIST_DOMAINS) {
    val instance = DomainsWhitelistSettings
    instance.removeDomains(cmd.domains)

    withContext(Dispatchers.Main) {
        removeWhitelistDomainsOnMain(cmd)
    }
}
