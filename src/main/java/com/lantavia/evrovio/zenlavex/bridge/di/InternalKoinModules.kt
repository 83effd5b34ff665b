/*
 * Builds the list of Koin modules that bind the ZenlaVex bridge implementations to their SDK
 * interfaces as singletons. Each constructor parameter is filled by get(), which resolves by type
 * from every module loaded into the same Koin application. Context, Moshi, the settings store,
 * coroutine scope and notification managers therefore come from modules registered alongside
 * these. Singletons are created lazily on first request, so the order of modules in the list does
 * not matter for resolution.
 */
package com.lantavia.evrovio.zenlavex.bridge.di

import androidx.annotation.Keep
import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.ZenlaVexDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.ZenlaVexSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.ZenlaVexEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.model.error.ZenlaVexErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.provider.ZenlaVexSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.ZenlaVexRepository
import com.lantavia.evrovio.zenlavex.bridge.background_service.controller.ZenlaVexDataFlowManagerImpl
import com.lantavia.evrovio.zenlavex.bridge.datasource.services.feature_settings.ZenlaVexSettingsServiceImpl
import com.lantavia.evrovio.zenlavex.bridge.event_handler.ZenlaVexEventHandlerImpl
import com.lantavia.evrovio.zenlavex.bridge.model.error.ZenlaVexErrorCodeResolverImpl
import com.lantavia.evrovio.zenlavex.bridge.moshi.adapter.ZenlaVexEventsToStringAdapterRegistry
import com.lantavia.evrovio.zenlavex.bridge.provider.ZenlaVexSdkModuleProviderImpl
import com.lantavia.evrovio.zenlavex.bridge.repository.commands.ZenlaVexRepositoryImpl
import zenlavex.notification.FeatureActivationNotifier
import zenlavex.storage.OfflineJsonFilesManager
import event_handler.EventHandler
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module
import services.ScamAlertService

@Keep
object InternalKoinModules {
    @Keep
    @JvmStatic
    fun getKoinModules(): List<Module> {
        // Each definition sits in its own module, and all of them are returned together for one
        // loadModules call.
        return listOf(
            module {
                // Registered under its own class and also bound as OptionalMoshiAdapter, so a
                // lookup by that interface returns this same instance.
                single { ZenlaVexEventsToStringAdapterRegistry() }
                    .bind<OptionalMoshiAdapter>()
            },
            module {
                single<ZenlaVexSdkModuleProvider> { ZenlaVexSdkModuleProviderImpl() }
            },
            module {
                // Registers the `ScamAlertService` object so the repository's `service = get()`
                // can resolve it.
                single { ScamAlertService }
            },
            module {
                // All six dependencies are looked up by type when the repository is first
                // requested. settingsService resolves to the ZenlaVexSettingsService single
                // declared further down.
                single<ZenlaVexRepository> {
                    ZenlaVexRepositoryImpl(
                        context = get(),
                        service = get(),
                        moshi = get(),
                        settingsService = get(),
                        errorCodeResolver = get(),
                        scheduledNotificationsManager = get(),
                    )
                }
            },
            module {
                // The bind exposes the same instance as EventHandler, so code that gathers event
                // handlers receives this object and not a second copy.
                single<ZenlaVexEventHandler> {
                    ZenlaVexEventHandlerImpl(
                        context = get(),
                        moshi = get(),
                        settingsService = get(),
                        evrovioOverlaysManager = get(),
                        evrovioNotificationsManager = get(),
                        inAppNotificationsManager = get(),
                    )
                }.bind<EventHandler>()
            },
            module {
                single<ZenlaVexErrorCodeResolver> { ZenlaVexErrorCodeResolverImpl() }
            },
            module {
                // Registered under its concrete type in the same module as the data-flow manager,
                // which requests a jsonFilesManager through get().
                single { OfflineJsonFilesManager(context = get()) }
                single<ZenlaVexDataFlowManager> {
                    ZenlaVexDataFlowManagerImpl(
                        serviceCoroutineScope = get(),
                        jsonFilesManager = get(),
                        eventHandlersController = get(),
                        moshi = get(),
                    )
                }
            },
            module {
                // A single instance means every consumer resolving ZenlaVexSettingsService shares
                // one in-memory settings snapshot, so a save made through any consumer is visible
                // to all of them.
                single<ZenlaVexSettingsService> {
                    ZenlaVexSettingsServiceImpl(
                        moshi = get(),
                        settingsStoreManager = get(),
                    )
                }
            },
            module {
                // Registered under its concrete class only, with no interface binding. It is
                // requested by FeatureActivationNotifier.
                single {
                    FeatureActivationNotifier(
                        context = get(),
                        engagementNotificationsScheduler = get(),
                        zenlaVexSettingsService = get(),
                    )
                }
            },
        )
    }
}
