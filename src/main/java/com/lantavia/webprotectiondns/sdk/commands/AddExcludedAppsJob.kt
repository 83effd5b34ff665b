package com.lantavia.webprotectiondns.sdk.commands

import app.firewall.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addExcludedApps(cmd: WEB_PROTECTION.CMD_ADD_EXCLUDED_APPS) {
    // Runs on the caller's dispatcher; if storing throws, no callback is sent.
    SettingsStore.addExcludedApps(cmd.excludedApps)

    // The callback is delivered on the main thread
    withContext(Dispatchers.Main) {
        addExcludedAppsCallback(cmd)
    }
}
