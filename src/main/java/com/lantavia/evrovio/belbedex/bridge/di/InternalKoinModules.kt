/*
 * Builds the list of Koin modules that wire the bridge's implementations to the interfaces its
 * consumers request. Each module declares singletons, which Koin creates on first request and then
 * shares. Every get() is resolved by type from the surrounding Koin context when the singleton is
 * built. Any type a constructor needs must therefore be registered in one of these modules or
 * elsewhere in the application's Koin setup.
 */
package com.lantavia.evrovio.belbedex.bridge.di

import androidx.annotation.Keep
import app.daltefen.BelbeDexCommands
import app.belbedex3.FeatureActivationNotifier
import belbedex.offline.storage.OfflineJsonFilesManager
import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.BelbeDexDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.BelbeDexSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.BelbeDexEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.model.error.BelbeDexErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.provider.BelbeDexSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.BelbeDexRepository
import com.lantavia.evrovio.belbedex.bridge.background_service.controller.BelbeDexDataFlowManagerImpl
import com.lantavia.evrovio.belbedex.bridge.datasource.services.feature_settings.BelbeDexSettingsServiceImpl
import com.lantavia.evrovio.belbedex.bridge.event_handler.BelbeDexEventHandlerImpl
import com.lantavia.evrovio.belbedex.bridge.model.error.BelbeDexErrorCodeResolverImpl
import com.lantavia.evrovio.belbedex.bridge.moshi.adapter.BelbeDexEventsToStringAdapterRegistry
import com.lantavia.evrovio.belbedex.bridge.provider.BelbeDexSdkModuleProviderImpl
import com.lantavia.evrovio.belbedex.bridge.repository.commands.BelbeDexRepositoryImpl
import event_handler.EventHandler
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

@Keep
object InternalKoinModules {
    @Keep
    @JvmStatic
    fun getKoinModules(): List<Module> {
        return listOf(
            // json adapters registry
            module {
                // The bind adds OptionalMoshiAdapter as a second lookup type for the same registry
                // instance, so both lookups return one object.
                single { BelbeDexEventsToStringAdapterRegistry() }
                    .bind<OptionalMoshiAdapter>()
            },
            // sdk module provider
            module {
                // The explicit type argument registers the instance under the interface, so a
                // lookup by the Impl class alone will not match it.
                single<BelbeDexSdkModuleProvider> {
                    BelbeDexSdkModuleProviderImpl()
                }
            },
            // command caller
            module {
                single {
                    // The definition refers to BelbeDexCommands without calling a constructor, so
                    // the single always yields that already existing instance under its own type.
                    BelbeDexCommands
                }
            },
            // repository
            module {
                single<BelbeDexRepository> {
                    // Koin fills the five arguments by matching the constructor's parameter types,
                    // so adding a parameter needs a matching registration.
                    BelbeDexRepositoryImpl(get(), get(), get(), get(), get())
                }
            },
            // event handler
            module {
                single<BelbeDexEventHandler> {
                    // One instance serves both BelbeDexEventHandler and EventHandler lookups.
                    BelbeDexEventHandlerImpl(get(), get(), get(), get(), get(), get())
                }.bind<EventHandler>()
            },
            // error resolver
            module {
                single<BelbeDexErrorCodeResolver> {
                    BelbeDexErrorCodeResolverImpl()
                }
            },
            // offline storage and data flow manager
            module {
                single {
                    // This is registered under its concrete class, which is the type the data flow
                    // manager's get() calls can match.
                    OfflineJsonFilesManager(get())
                }
                single<BelbeDexDataFlowManager> {
                    BelbeDexDataFlowManagerImpl(get(), get(), get(), get())
                }
            },
            //settings service
            module {
                // The two get() calls resolve Moshi and SettingsStore, the constructor's parameter
                // types.
                single {
                    // The cast registers the instance only as BelbeDexSettingsService;
                    // BelbeDexSettingsSource is not bound here.
                    BelbeDexSettingsServiceImpl(get(), get()) as BelbeDexSettingsService
                }
            },
            //feature activation notifier
            module {
                single {
                    // Its three dependencies are resolved by type like the others; the instance is
                    // created once on first request.
                    FeatureActivationNotifier(get(), get(), get())
                }
            },
        )
    }
}
