/*
 * Answers an add-whitelist-domains command with a fixed success result, logged first and then
 * passed to its callback.
 */
package com.lantavia.webprotectiondns.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioResponse

internal fun addWhitelistDomainsCallback(cmd: WEB_PROTECTION.CMD_ADD_WHITELIST_DOMAINS) {
    val result: EvroVioResponse<Unit, FentaRelError>
    result = EvroVioResponse.Success(Unit)

    cmd.log(result)
    cmd.callback(result)
}
