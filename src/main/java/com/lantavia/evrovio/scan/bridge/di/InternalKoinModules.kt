/*
 * Builds the Koin dependency graph for the antimalware bridge as a list of modules, each holding
 * singleton definitions that map bridge interfaces to their implementations. Koin creates each
 * singleton on first request. It fills every constructor argument with get(), resolving it by the
 * parameter's type from any loaded module. So the split into separate modules and their order in
 * the list do not affect wiring, and a type with no definition fails only when it is first
 * resolved.
 */
package com.lantavia.evrovio.scan.bridge.di

import androidx.annotation.Keep
import app.antimalware.AntimalwareScanController
import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.AntimalwareDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.AntimalwareSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AntimalwareEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.model.error.AntimalwareErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.provider.AntimalwareSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.AntimalwareRepository
import com.lantavia.evrovio.scan.bridge.background_service.controller.AntimalwareDataFlowManagerImpl
import com.lantavia.evrovio.scan.bridge.datasource.services.feature_settings.AntimalwareSettingsServiceImpl
import com.lantavia.evrovio.scan.bridge.event_handler.AntimalwareEventHandlerImpl
import com.lantavia.evrovio.scan.bridge.model.error.AntimalwareErrorCodeResolverImpl
import com.lantavia.evrovio.scan.bridge.moshi.adapter.AntimalwareEventsToStringAdapterRegistry
import com.lantavia.evrovio.scan.bridge.moshi.adapter.AntimalwareResponseToStringAdapterRegistry
import com.lantavia.evrovio.scan.bridge.moshi.adapter.AntimalwareResultInfoToStringAdapter
import com.lantavia.evrovio.scan.bridge.moshi.adapter.ScanResultToStringAdapterRegistry
import com.lantavia.evrovio.scan.bridge.provider.AntimalwareSdkModuleProviderImpl
import com.lantavia.evrovio.scan.bridge.repository.commands.AntimalwareRepositoryImpl
import event_handler.EventHandler
import antimalware.notifications.AntimalwareManualScanNotifier
import antimalware.notifications.AntimalwareNotificationsManager
import antimalware.notifications.EngagementNotificationScheduler
import org.koin.dsl.bind
import antimalware.storage.AntimalwareOfflineJsonFilesManager

@Keep
object InternalKoinModules {
    @Keep
    @JvmStatic
    fun getKoinModules() = listOf(
        org.koin.dsl.module {
            // Each adapter is keyed by its own class and also bound to OptionalMoshiAdapter. All
            // four therefore share that secondary type, so a lookup for every OptionalMoshiAdapter
            // can gather them.
            single { AntimalwareEventsToStringAdapterRegistry() } bind OptionalMoshiAdapter::class
            single { AntimalwareResponseToStringAdapterRegistry() } bind OptionalMoshiAdapter::class
            single { ScanResultToStringAdapterRegistry() } bind OptionalMoshiAdapter::class
            single { AntimalwareResultInfoToStringAdapter() } bind OptionalMoshiAdapter::class
        },
        org.koin.dsl.module {
            single<AntimalwareSdkModuleProvider> { AntimalwareSdkModuleProviderImpl() }
        },
        org.koin.dsl.module {
            // Nothing is constructed here: the lambda returns the AntimalwareScanController object
            // itself, so Koin hands out that one existing instance.
            single { AntimalwareScanController }
        },
        org.koin.dsl.module {
            // The eight get() calls must line up with the constructor's eight parameters, and each
            // is resolved by type when the repository is first requested.
            single<AntimalwareRepository> { AntimalwareRepositoryImpl(get(), get(), get(), get(), get(), get(), get(), get()) }
        },
        org.koin.dsl.module {
            // bind makes the same handler instance answer requests for EventHandler as well as
            // AntimalwareEventHandler.
            single<AntimalwareEventHandler> { AntimalwareEventHandlerImpl(get(), get(), get(), get(), get(), get(), get()) } bind EventHandler::class
        },
        org.koin.dsl.module {
            single<AntimalwareErrorCodeResolver> { AntimalwareErrorCodeResolverImpl() }
        },
        org.koin.dsl.module {
            // These definitions are resolved lazily, so the order of these three lines does not
            // matter to their dependencies.
            single { AntimalwareOfflineJsonFilesManager(get()) }
            single<AntimalwareDataFlowManager> { AntimalwareDataFlowManagerImpl(get(), get(), get(), get(), get(), get()) }
            single { AntimalwareManualScanNotifier(get(), get(), get(), get(), get(), get()) }
        },
        org.koin.dsl.module {
            single<AntimalwareSettingsService> { AntimalwareSettingsServiceImpl(get(), get()) }
        },
        org.koin.dsl.module {
            single { EngagementNotificationScheduler(get(), get(), get()) }
        },
        org.koin.dsl.module {
            // Like the others, this manager is created once on first request and shared by every
            // later get().
            single { AntimalwareNotificationsManager(get(), get(), get(), get(), get(), get()) }
        },
    )
}
