/*
 * Assembles the Koin dependency graph for the PelriDor bridge and returns it as a list of modules
 * that are loaded together. Each definition is a single, so the container builds one instance on
 * first request and reuses it afterwards. Implementations are registered under the interface types
 * their consumers ask for. The repository, event handler and data-flow manager depend on the
 * commands object, the error resolver, the settings service and the JSON files manager, which are
 * declared in other modules of the same list.
 */
package com.lantavia.evrovio.pelridor.bridge.di

import android.content.Context
import androidx.annotation.Keep
import com.lantavia.evrovio.pelridor.bridge.background_service.controller.PelriDorDataFlowManagerImpl
import com.lantavia.evrovio.pelridor.bridge.datasource.services.feature_settings.PelriDorSettingsServiceImpl
import com.lantavia.evrovio.pelridor.bridge.event_handler.PelriDorEventHandlerImpl
import com.lantavia.evrovio.pelridor.bridge.model.error.PelriDorErrorCodeResolverImpl
import com.lantavia.evrovio.pelridor.bridge.moshi.adapter.PelriDorEventsToStringAdapterRegistry
import com.lantavia.evrovio.pelridor.bridge.moshi.adapter.PelriDorToStringAdapter
import com.lantavia.evrovio.pelridor.bridge.provider.PelriDorSdkModuleProviderImpl
import com.lantavia.evrovio.pelridor.bridge.repository.commands.PelriDorRepositoryImpl
import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.PelriDorDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.PelriDorSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.PelriDorEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.model.error.PelriDorErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.provider.PelriDorSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.PelriDorRepository
import com.lantavia.evrovio.framework.EvrovioNotificationsManager
import com.lantavia.evrovio.util.ServiceCoroutineScope
import app.settings.SettingsStore
import anomaly.storage.PelriDorOfflineJsonFilesManager
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module
import pelridor.PelriDorCommands
import event_handler.EventHandler
import event_handler.EventHandlersController
import notifications3.InAppNotificationEmitter

@Keep
internal object InternalKoinModules {
    /**
     * JvmStatic compiles this as a static method on the object, so Java or reflective callers can
     * use it without going through the singleton instance. Keep stops shrinking tools from
     * removing or renaming it. Because singles resolve lazily, the order of this list does not
     * decide creation order. Leaving a module out only fails later, when a dependent definition is
     * first resolved.
     */
    @Keep
    @JvmStatic
    fun getKoinModules(): List<Module> = listOf(
        // Moshi adapters and provider
        adaptersModule(),
        providerModule(),
        commandsModule(),

        // Repository
        repositoryModule(),

        // Event handler
        eventHandlerModule(),

        // Error codes
        errorCodeModule(),

        // Data flow
        dataFlowModule(),

        // Settings
        settingsModule(),
    )

    /**
     * Both singles are bound to the same secondary type, so consumers can collect every
     * OptionalMoshiAdapter in the container, for example with getAll.
     */
    private fun adaptersModule() = module {
        // Registry for all event types
        single {
            // create registry
            PelriDorEventsToStringAdapterRegistry()
        } bind OptionalMoshiAdapter::class

        // Both adapters are also exposed as OptionalMoshiAdapter
        single {
            PelriDorToStringAdapter()
        } bind OptionalMoshiAdapter::class
    }


    /**
     * Consumers resolve the provider by its interface, so this implementation can be swapped here
     * without touching them.
     */
    private fun providerModule() = module {
        // Provider
        single<PelriDorSdkModuleProvider> {
            PelriDorSdkModuleProviderImpl()
        }
    }

    /**
     * No generic type is given, so the definition is registered under the type of the
     * PelriDorCommands expression. The repository and event handler both resolve it with
     * get<PelriDorCommands>().
     */
    private fun commandsModule() = module {
        single {
            // PelriDorCommands is used as an object, so this single hands out that existing
            // instance instead of building a new one.
            PelriDorCommands
        }
    }

    private fun repositoryModule() = module {
        // Repository using the commands, error code resolver and settings service
        single<PelriDorRepository> {
            // Untyped get() calls, such as the one for moshi, are resolved by the parameter type
            // of the constructor.
            PelriDorRepositoryImpl(
                service = get<PelriDorCommands>(),
                moshi = get(),
                errorCodeResolver = get<PelriDorErrorCodeResolver>(),
                settingsService = get<PelriDorSettingsService>()
            )
        }
    }

    private fun eventHandlerModule() = module {
        single<PelriDorEventHandler> {
            // The extra binding lets code that asks for the generic EventHandler type receive this
            // same singleton.
            PelriDorEventHandlerImpl(
                context = get(),
                moshi = get(),
                settingsService = get<PelriDorSettingsService>(),
                evrovioOverlaysManager = get(),
                evrovioNotificationsManager = get<EvrovioNotificationsManager>(),
                service = get<PelriDorCommands>(),
                inAppNotificationsManager = get<InAppNotificationEmitter>()
            )
        } bind EventHandler::class
    }

    private fun errorCodeModule() = module {
        single<PelriDorErrorCodeResolver> {
            PelriDorErrorCodeResolverImpl()
        }
    }

    private fun dataFlowModule() = module {

        // This is declared before the files manager it needs, which works because lookups happen
        // only when the single is first created.
        single<PelriDorDataFlowManager> {
            PelriDorDataFlowManagerImpl(
                serviceCoroutineScope = get<ServiceCoroutineScope>(),
                jsonFilesManager = get<PelriDorOfflineJsonFilesManager>(),
                eventHandlersController = get<EventHandlersController>(),
                moshi = get()
            )
        }

        // Registered under its concrete type, which matches the
        // get<PelriDorOfflineJsonFilesManager>() call above. It needs a Context to be present in
        // the container.
        single {
            PelriDorOfflineJsonFilesManager(
                context = get<Context>()
            )
        }

    }

    private fun settingsModule() = module {

        // Both the repository and the event handler receive this single instance, so any state it
        // holds is shared between them.
        single<PelriDorSettingsService> {
            PelriDorSettingsServiceImpl(
                moshi = get(),
                settingsStoreManager = get<SettingsStore>()
            )
        }
    }
}
