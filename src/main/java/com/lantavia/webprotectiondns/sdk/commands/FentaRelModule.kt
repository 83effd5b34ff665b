package com.lantavia.webprotectiondns.sdk.commands

import android.app.Notification
import com.lantavia.evrovio.sdk.core.Module
import app.diagnostics.SdkLogger

/**
 * Class containing module parameters which may be used to customize web protection functionality.
 * @property [whitelistId] Identifier of the whitelist used by the module
 * @property [foregroundNotification] Foreground {@link Notification} shown by the module
 * @property [notificationId] ID assigned to the foreground {@link Notification}
 * @property [tunnelMode] Tunneling method
 * @property [excludedApps] Set containing package names of applications which get exempted from protection
 */
class FentaRelModule(
        val whitelistId: String?,
        val foregroundNotification: Notification?,
        val notificationId: Int = 9999,
        val tunnelMode: TunnelMode = TunnelMode.DNS_FIREWALL,
        val excludedApps: Set<String> = setOf()
) : Module {

    /**
     * Stores this instance in _wpModule before registering the module listener, so the module is
     * already stored when registration runs. A later init call replaces the stored instance.
     */
    override fun init() {
        SdkLogger.debugWithTag("FentaRelModule", "Module is initialized")
        _wpModule = this
        CommandsHandlerImpl.registerModuleListener()
    }
}
