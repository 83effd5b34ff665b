/*
 * Forwards an already built scan-report response, success or error, to the command's log and then
 * its callback.
 */
package com.lantavia.webprotectiondns.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioResponse
import org.json.JSONObject

internal fun getScanReportCallback(
    cmd: WEB_PROTECTION.CMD_GET_SCAN_REPORT,
    response: EvroVioResponse<JSONObject, FentaRelError>
) {
    cmd.log(response)
    cmd.callback(response)
}
