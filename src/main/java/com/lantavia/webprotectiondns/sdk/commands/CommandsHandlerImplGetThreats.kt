/*
 * Fetches threat reports for the command's count and date range and hands the response to the
 * command.
 */
package com.lantavia.webprotectiondns.sdk.commands

import app.firewall.CloudReportClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun getThreats(cmd: WEB_PROTECTION.CMD_GET_THREATS) {
    val response = CloudReportClient.fetchThreats(
        count = cmd.count,
        fromDate = cmd.fromDate,
        toDate = cmd.toDate
    )
    // The fetch runs in the caller's context; only logging and the callback switch to the main
    // thread.
    withContext(Dispatchers.Main) {
        cmd.log(response)
        cmd.callback.invoke(response)
    }
}
