/*
 * Replies to the remove-whitelist-domains command with Unit success.
 */
package com.lantavia.webprotectiondns.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeWhitelistDomainsOnMain(cmd: WEB_PROTECTION.CMD_REMOVE_WHITELIST_DOMAINS) {
    // The switch to the main dispatcher happens first, and the reply is logged before the callback
    // is invoked.
    withContext(Dispatchers.Main) {
        val response = EvroVioResponse.Success(Unit)
        cmd.log(response)
        cmd.callback.invoke(response)
    }
}
