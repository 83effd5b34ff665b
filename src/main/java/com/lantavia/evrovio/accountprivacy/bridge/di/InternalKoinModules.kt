/*
 * Builds the Koin modules that wire the account privacy bridge, each module registering one
 * singleton under its bridge interface. Constructor arguments are filled by get(), which resolves
 * each parameter by its type from the whole Koin graph. Singletons are created lazily on first
 * request, so the order of this list does not decide creation order. Types not registered here,
 * such as Moshi and SettingsStore, must come from other modules loaded alongside these.
 */
package com.lantavia.evrovio.accountprivacy.bridge.di

import androidx.annotation.Keep

import com.lantavia.evrovio.accountprivacy.bridge.datasource.services.feature_settings.AccountPrivacySettingsServiceImpl
import com.lantavia.evrovio.accountprivacy.bridge.event_handler.AccountPrivacyEventHandlerImpl
import com.lantavia.evrovio.accountprivacy.bridge.model.error.AccountPrivacyErrorCodeResolverImpl
import com.lantavia.evrovio.accountprivacy.bridge.moshi.adapter.AccountPrivacyEventsToStringAdapterRegistry
import com.lantavia.evrovio.accountprivacy.bridge.provider.AccountPrivacySdkModuleProviderImpl
import com.lantavia.evrovio.accountprivacy.bridge.repository.commands.AccountPrivacyRepositoryImpl
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.AccountPrivacySettingsService
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AccountPrivacyEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.model.error.AccountPrivacyErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.provider.AccountPrivacySdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.AccountPrivacyRepository

import accountprivacy.AccountPrivacyCommands

import org.koin.core.module.Module

import org.koin.dsl.bind
import org.koin.dsl.module

import event_handler.EventHandler

@Keep
internal object InternalKoinModules {

    /**
     * Keep and JvmStatic let this be called as a static method on the object from Java or by
     * reflection, and stop shrinking from removing it.
     */
    @Keep
    @JvmStatic
    fun getKoinModules(): List<Module> = listOf(
        module {
            // Also bound to OptionalMoshiAdapter, so lookups by that interface type find this
            // registry too.
            single {
                AccountPrivacyEventsToStringAdapterRegistry()
            } bind OptionalMoshiAdapter::class
        },
        module {
            single<AccountPrivacySdkModuleProvider> {
                AccountPrivacySdkModuleProviderImpl()
            }
        },
        module {
            // Registers the AccountPrivacyCommands object itself, typed as that object, so get()
            // for its type returns this one instance.
            single {
                AccountPrivacyCommands
            }
        },
        module {
            // Each get() is resolved from the type of the matching constructor parameter.
            single<AccountPrivacyRepository> {
                AccountPrivacyRepositoryImpl(
                    get(),
                    get(),
                    get(),
                    get()
                )
            }
        },
        module {
            // The extra EventHandler binding lets this same instance also be resolved through the
            // general handler type.
            single<AccountPrivacyEventHandler> {
                AccountPrivacyEventHandlerImpl(
                    get(),
                    get(),
                    get(),
                    get(),
                    get(),
                    get(),
                    get(),
                    get()
                )
            } bind EventHandler::class
        },
        module {
            single<AccountPrivacyErrorCodeResolver> { AccountPrivacyErrorCodeResolverImpl() }
        },
        module {
            // The two get() calls resolve Moshi and SettingsStore from the constructor's parameter
            // types.
            single<AccountPrivacySettingsService> { AccountPrivacySettingsServiceImpl(get(), get()) }
        }
    )
}
