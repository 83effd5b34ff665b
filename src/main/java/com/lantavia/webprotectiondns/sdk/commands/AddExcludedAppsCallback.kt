/*
 * Answers an add-excluded-apps command with a fixed success result, logging it before passing it
 * to the callback.
 */
package com.lantavia.webprotectiondns.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioResponse

internal fun addExcludedAppsCallback(cmd: WEB_PROTECTION.CMD_ADD_EXCLUDED_APPS) {
    val result: EvroVioResponse<Unit, FentaRelError> =
        EvroVioResponse.Success(Unit)

    cmd.log(result)
    cmd.callback(result)
}
