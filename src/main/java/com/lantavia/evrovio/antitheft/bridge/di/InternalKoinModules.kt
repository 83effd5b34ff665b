package com.lantavia.evrovio.antitheft.bridge.di

import androidx.annotation.Keep
import antitheft3.AntitheftClient
import app.engagement.EngagementNotifier
import app.settings.SettingsStore
import com.lantavia.evrovio.antitheft.bridge.datasource.services.feature_settings.AntiTheftSettingsServiceImpl
import com.lantavia.evrovio.antitheft.bridge.event_handler.AntiTheftEventHandlerImpl
import com.lantavia.evrovio.antitheft.bridge.model.error.AntiTheftErrorCodeResolverImpl
import com.lantavia.evrovio.antitheft.bridge.moshi.adapter.AntiTheftEventsToStringAdapterRegistry
import com.lantavia.evrovio.antitheft.bridge.provider.AntiTheftSdkModuleProviderImpl
import com.lantavia.evrovio.antitheft.bridge.repository.commands.AntiTheftRepositoryImpl
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.AntiTheftSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AntiTheftEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.model.error.AntiTheftErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.provider.AntiTheftSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.AntiTheftRepository
import com.lantavia.evrovio.framework.EvrovioOverlaysManager
import event_handler.EventHandler
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * The anti-theft feature's Koin modules, loaded by name at start (see
 * di/util getFeatureSdkModuleInternalKoinModules). Loaded after the fake anti-theft module, so the
 * settings service and event handler defined here replace the fakes.
 */
@Keep
internal object InternalKoinModules {
    @Keep
    @JvmStatic
    fun getKoinModules(): List<Module> = listOf(
        adaptersModule(),
        providerModule(),
        commandsModule(),
        repositoryModule(),
        eventHandlerModule(),
        errorCodeModule(),
        settingsModule(),
    )

    private fun adaptersModule() = module {
        // Gives EVT_ALARM_RECEIVED its label, so the event can be serialized to the handler.
        single {
            AntiTheftEventsToStringAdapterRegistry()
        } bind OptionalMoshiAdapter::class
    }

    private fun providerModule() = module {
        single<AntiTheftSdkModuleProvider> {
            AntiTheftSdkModuleProviderImpl()
        }
    }

    private fun commandsModule() = module {
        // AntitheftClient is an object; this hands out that instance.
        single {
            AntitheftClient
        }
    }

    private fun repositoryModule() = module {
        // EngagementNotifier and Moshi come from the service's own modules.
        single<AntiTheftRepository> {
            AntiTheftRepositoryImpl(
                service = get<AntitheftClient>(),
                settingsService = get<AntiTheftSettingsService>(),
                moshi = get(),
                errorCodeResolver = get<AntiTheftErrorCodeResolver>(),
                scheduledNotificationsManager = get<EngagementNotifier>()
            )
        }
    }

    private fun eventHandlerModule() = module {
        // Also bound to EventHandler; both types return this same instance.
        single<AntiTheftEventHandler> {
            AntiTheftEventHandlerImpl(
                context = get(),
                moshi = get(),
                settingsService = get<AntiTheftSettingsService>(),
                evrovioOverlaysManager = get<EvrovioOverlaysManager>(),
                antiTheftService = get<AntitheftClient>()
            )
        } bind EventHandler::class
    }

    private fun errorCodeModule() = module {
        single<AntiTheftErrorCodeResolver> {
            AntiTheftErrorCodeResolverImpl()
        }
    }

    private fun settingsModule() = module {
        single<AntiTheftSettingsService> {
            AntiTheftSettingsServiceImpl(
                moshi = get(),
                settingsStoreManager = get<SettingsStore>()
            )
        }
    }
}
