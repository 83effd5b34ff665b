/*
 * Fetches a scan report for the command's from and to dates, then hands the response to the
 * callback on the main dispatcher.
 */
package com.lantavia.webprotectiondns.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioResponse
import app.firewall.CloudReportClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun getScanReport(cmd: WEB_PROTECTION.CMD_GET_SCAN_REPORT) {
    val response: EvroVioResponse<JSONObject, FentaRelError> =
        CloudReportClient.fetchScanReport(cmd.fromDate, cmd.toDate)

    // The callback is delivered on the main thread
    withContext(Dispatchers.Main) {
        // An error response is forwarded unchanged, just like a success.
        getScanReportCallback(cmd, response)
    }
}
