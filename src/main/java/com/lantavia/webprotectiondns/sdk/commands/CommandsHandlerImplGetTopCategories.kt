/*
 * Fetches the top categories for the command's date and passes the response to the command.
 */
package com.lantavia.webprotectiondns.sdk.commands

import app.firewall.CloudReportClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun getTopCategories(cmd: WEB_PROTECTION.CMD_GET_TOP_CATEGORIES) {
    // The command's count becomes the limit.
    val response = CloudReportClient.fetchTopCategories(
        limit = cmd.count, date = cmd.date
    )
    // Logging and the callback run on the main thread.
    withContext(Dispatchers.Main) {
        cmd.log(response)
        cmd.callback.invoke(response)
    }
}
