/*
 * Supplies the account-privacy SDK module, and each getSdkModule call constructs and returns a new
 * AccountPrivacyModule typed as the core Module.
 */
package com.lantavia.evrovio.accountprivacy.bridge.provider

import com.lantavia.accountprivacy.sdk.commands.AccountPrivacyModule
import com.lantavia.evrovio.bridge.sdkmodules.config.AccountPrivacySdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.provider.AccountPrivacySdkModuleProvider
import com.lantavia.evrovio.sdk.core.Module

internal class AccountPrivacySdkModuleProviderImpl: AccountPrivacySdkModuleProvider {
    override fun getSdkModule(config: AccountPrivacySdkModuleConfig): Module = AccountPrivacyModule()
}
