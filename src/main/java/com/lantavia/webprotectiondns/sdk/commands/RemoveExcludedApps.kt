/*
 * Removes the command's excluded apps from the settings store, then reports Unit success to the
 * command on the main thread.
 */
package com.lantavia.webprotectiondns.sdk.commands

import com.lantavia.evrovio.sdk.core.EvroVioResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.firewall.SettingsStore

internal suspend fun removeExcludedApps(cmd: WEB_PROTECTION.CMD_REMOVE_EXCLUDED_APPS) {
    // If this call throws, the exception propagates and neither logging nor the callback runs.
    SettingsStore.removeExcludedApps(cmd.excludedApps)
    withContext(Dispatchers.Main) {
        val response = EvroVioResponse.Success(Unit)
        cmd.log(response)
        cmd.callback.invoke(response)
    }
}
