/*
 * Wraps the given excluded-app set in a success result, logs it, then delivers it to the command's
 * callback.
 */
package com.lantavia.webprotectiondns.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioResponse

internal fun getExcludedAppsCallback(
    cmd: WEB_PROTECTION.CMD_GET_EXCLUDED_APPS,
    excludedApps: Set<String>
) {
    val result: EvroVioResponse<Set<String>, FentaRelError>
    result = EvroVioResponse.Success(excludedApps)

    cmd.log(result)
    cmd.callback(result)
}
