/*
 * Reads the whitelisted domains and always reports them to the command as a success.
 */
package com.lantavia.webprotectiondns.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioResponse
import dns.benchmark.DomainsWhitelistSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun getWhitelistedDomains(cmd: WEB_PROTECTION.CMD_GET_WHITELIST_DOMAINS) {
    // This read runs in the caller's coroutine context, before the switch to the main thread.
    val whitelist = DomainsWhitelistSettings.getWhitelistedDomains()
    withContext(Dispatchers.Main) {
        // No error branch exists; if the read throws, the exception propagates and the callback is
        // never called.
        val response = EvroVioResponse.Success(whitelist)
        cmd.log(response)
        cmd.callback.invoke(response)
    }
}
