package com.lantavia.evrovio.fentarel.bridge.di

import androidx.annotation.Keep
import moduledsl.createModule
import moduledsl.register
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.FentaRelSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.FentaRelEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.model.error.FentaRelErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.provider.FentaRelSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.FentaRelRepository
import com.lantavia.evrovio.fentarel.bridge.datasource.services.feature_settings.FentaRelSettingsServiceImpl
import com.lantavia.evrovio.fentarel.bridge.event_handler.FentaRelEventHandlerImpl
import com.lantavia.evrovio.fentarel.bridge.model.error.FentaRelErrorCodeResolverImpl
import com.lantavia.evrovio.fentarel.bridge.moshi.adapter.FentaRelEventsToStringAdapterRegistry
import com.lantavia.evrovio.fentarel.bridge.moshi.adapter.WhitelistedDomainToStringAdapter
import com.lantavia.evrovio.fentarel.bridge.provider.FentaRelSdkModuleProviderImpl
import com.lantavia.evrovio.fentarel.bridge.repository.commands.FentaRelRepositoryImpl
import dimodule.Module
import event_handler.EventHandler
import fentarel.FentaRelApi

@Keep
internal object InternalKoinModules {
    @Keep
    @JvmStatic
    fun getKoinModules(): List<Module> {
        // Each definition sits in its own module. All of them must be loaded together for the
        // get() calls below to resolve.
        return listOf(
            createModule {
                // Both adapters are also registered under OptionalMoshiAdapter, in addition to
                // their own types.
                single { FentaRelEventsToStringAdapterRegistry() }.register(OptionalMoshiAdapter::class)
                single { WhitelistedDomainToStringAdapter() }.register(OptionalMoshiAdapter::class)
            },
            createModule {
                single<FentaRelSdkModuleProvider> { FentaRelSdkModuleProviderImpl() }
            },
            createModule {
                single { FentaRelApi }
            },
            createModule {
                // Each get() is resolved by constructor parameter type. Any dependency without a
                // definition in a loaded module fails when this single is first created.
                single<FentaRelRepository> { FentaRelRepositoryImpl(get(), get(), get(), get()) }
            },
            createModule {
                single<FentaRelEventHandler> {
                    FentaRelEventHandlerImpl(get(), get(), get(), get(), get())
                }.register(EventHandler::class)
            },
            createModule {
                single<FentaRelErrorCodeResolver> { FentaRelErrorCodeResolverImpl() }
            },
            createModule {
                // Moshi and SettingsStore are not defined here, so they must be provided by
                // another loaded module.
                single<FentaRelSettingsService> { FentaRelSettingsServiceImpl(get(), get()) }
            }
        )
    }
}
