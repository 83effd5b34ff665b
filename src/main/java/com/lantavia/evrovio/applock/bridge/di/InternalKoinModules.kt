/*
 * Builds the Koin definitions for the app-lock feature as a list of modules, each holding one
 * single definition. Each single is created on its first request and then reused. Its constructor
 * arguments are resolved with get() by the requested type at that moment, so the order of modules
 * in the list does not matter.
 */
package com.lantavia.evrovio.applock.bridge.di

import androidx.annotation.Keep
import com.lantavia.evrovio.applock.bridge.datasource.services.feature_settings.AppLockSettingsServiceImpl
import com.lantavia.evrovio.applock.bridge.event_handler.AppLockEventHandlerImpl
import com.lantavia.evrovio.applock.bridge.model.error.AppLockErrorCodeResolverImpl
import com.lantavia.evrovio.applock.bridge.moshi.adapter.AppLockEventsToStringAdapterRegistry
import com.lantavia.evrovio.applock.bridge.provider.AppLockSdkModuleProviderImpl
import com.lantavia.evrovio.applock.bridge.repository.commands.AppLockRepositoryImpl
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.AppLockSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AppLockEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.model.error.AppLockErrorCodeResolver
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.evrovio.bridge.sdkmodules.provider.AppLockSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.AppLockRepository
import applock.api.AppLockCommands
import event_handler.EventHandler
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Keep together with JvmStatic keeps getKoinModules under its own name as a static method, so Java
 * code can call it without the INSTANCE field.
 */
@Keep
object InternalKoinModules {
    @Keep
    @JvmStatic
    fun getKoinModules(): List<Module> {
        return listOf(
            module {
                // bind registers this registry under both its own type and OptionalMoshiAdapter,
                // so a lookup by either type returns the same instance.
                single {
                    AppLockEventsToStringAdapterRegistry()
                } bind OptionalMoshiAdapter::class
            },
            module {
                single<AppLockSdkModuleProvider> {
                    AppLockSdkModuleProviderImpl()
                }
            },
            module {
                // AppLockCommands is referenced without a call, so this definition hands out that
                // object itself and constructs nothing.
                single {
                    AppLockCommands
                }
            },
            module {
                single<AppLockRepository> {
                    // Every argument is resolved by parameter type when the repository is first
                    // created. Moshi is not defined in this list, so another loaded module must
                    // supply it, or creation fails.
                    AppLockRepositoryImpl(service = get(), settingsService = get(), moshi = get(), errorCodeResolver = get())
                }
            },
            module {
                // The bind makes a lookup of EventHandler return this same instance. Context,
                // Moshi and the two notifications managers must come from other loaded modules.
                single<AppLockEventHandler> {
                    AppLockEventHandlerImpl(
                        context = get(),
                        moshi = get(),
                        settingsService = get(),
                        evrovioNotificationsManager = get(),
                        inAppNotificationsManager = get()
                    )
                } bind EventHandler::class
            },
            module {
                single<AppLockErrorCodeResolver> {
                    AppLockErrorCodeResolverImpl()
                }
            },
            module {
                // Because this is a single, every consumer that resolves AppLockSettingsService
                // gets one instance and so shares its in-memory settings.
                single<AppLockSettingsService> {
                    AppLockSettingsServiceImpl(
                        moshi = get(),
                        settingsStoreManager = get(),
                    )
                }
            },
        )
    }
}
