/*
 * Passes a threats response, whether success or error, to the command's log and then its callback.
 */
package com.lantavia.webprotectiondns.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioResponse
import org.json.JSONObject

internal fun getThreatsCallback(
    cmd: WEB_PROTECTION.CMD_GET_THREATS,
    threats: EvroVioResponse<JSONObject, FentaRelError>
) {
    cmd.log(threats)
    cmd.callback(threats)
}
