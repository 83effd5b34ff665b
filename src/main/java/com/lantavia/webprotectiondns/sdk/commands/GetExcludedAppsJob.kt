package com.lantavia.webprotectiondns.sdk.commands

import app.firewall.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun getExcludedApps(cmd: WEB_PROTECTION.CMD_GET_EXCLUDED_APPS) {
    // Read on the caller's dispatcher; only the callback is moved to Main.
    val excludedApps = SettingsStore.excludedApps

    // The callback is delivered on the main thread
    withContext(Dispatchers.Main) {
        getExcludedAppsCallback(cmd, excludedApps)
    }
}
