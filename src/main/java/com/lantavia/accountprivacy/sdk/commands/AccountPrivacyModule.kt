/*
 * On init, the module logs a debug message and then registers the command handler's module
 * listener.
 */
package com.lantavia.accountprivacy.sdk.commands

import com.lantavia.evrovio.sdk.core.Module
import app.diagnostics.SdkLogger

class AccountPrivacyModule : Module {
    override fun init() {
        SdkLogger.debugWithTag("AccountPrivacyModule", "Module is initialized")
        CommandsHandlerImpl.registerModuleListener()
    }
}
