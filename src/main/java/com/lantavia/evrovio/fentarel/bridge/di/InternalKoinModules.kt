/*
 * Builds the Koin modules that wire the bridge: Moshi adapters, the SDK module provider, the API
 * object, the repository, the event handler, the error code resolver and the settings service.
 * Every definition is a single, so each type gets one shared instance per Koin container. Each
 * get() resolves by the expected constructor parameter type when the instance is first created, so
 * list order does not matter, but each requested type must be declared in some loaded module.
 */
package com.lantavia.evrovio.fentarel.bridge.di

import androidx.annotation.Keep
import org.koin.dsl.module
import org.koin.dsl.bind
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
import org.koin.core.module.Module
import event_handler.EventHandler
import fentarel.FentaRelApi

@Keep
internal object InternalKoinModules {
    @Keep
    @JvmStatic
    fun getKoinModules(): List<Module> {
        return listOf(
            module {
                // bind adds OptionalMoshiAdapter as a secondary type, so both adapters can be
                // collected through that interface.
                single { FentaRelEventsToStringAdapterRegistry() }.bind(OptionalMoshiAdapter::class)
                single { WhitelistedDomainToStringAdapter() }.bind(OptionalMoshiAdapter::class)
            },
            module {
                single<FentaRelSdkModuleProvider> { FentaRelSdkModuleProviderImpl() }
            },
            module {
                single { FentaRelApi }
            },
            module {
                single<FentaRelRepository> { FentaRelRepositoryImpl(get(), get(), get(), get()) }
            },
            module {
                single<FentaRelEventHandler> {
                    // The same instance is also exposed under EventHandler.
                    FentaRelEventHandlerImpl(get(), get(), get(), get(), get())
                }.bind(EventHandler::class)
            },
            module {
                single<FentaRelErrorCodeResolver> { FentaRelErrorCodeResolverImpl() }
            },
            module {
                // Moshi and SettingsStore are not declared in this list, so they must come from
                // another loaded module.
                single<FentaRelSettingsService> { FentaRelSettingsServiceImpl(get(), get()) }
            }
        )
    }
}
