package com.lantavia.evrovio.di

import analytics.AnalyticsTracker
import app.commands.ConnectApiHandler
import app.commands.EvrovioCommonPlugin
import app.commands.FlutterActivityHandler
import app.commands.KarmaMethodCallHandler
import app.commands.LoginHandler
import app.commands.MethodCallHandler
import app.commands.MethodCallResolver
import app.commands.ScopedMethodCallHandler
import app.config2.AppConfigReader
import app.dataflow.foreground.DataFlowManager
import app.dataflow.foreground.EvrovioPlugin2
import app.dataflow.foreground.ForegroundAndBackgroundDataFlowManager
import app.dataflow.foreground.ForegroundServiceHooks
import app.engagement.EngagementNotifier
import app.engagement.schedule.EngagementAlarmScheduler
import app.karma.KarmaOfflineInitParamsProvider
import app.permissions.PermissionHandler
import app.usage2.UsageStatsHandler
import handler.ActivityResultListener
import lockscreen.LockScreenHandler
import notifications.NotificationsHandler
import unnamed.DownloadsHandler
import unnamed.MiscHandler
import app.keepalive.KeepAliveService
import app.keepalive.KeepAliveTrackingHelper
import app.mitenix.MainDataFlowManager
import app.mitenix.PushNotificationsDataFlowManager
import app.mitenix.UserMiteNixManager
import app.settings.MainOfflineJsonFilesManager
import app.settings.PushNotificationsOfflineJsonFilesManager
import app.settings.SettingsStore
import app.settings.UserAccountOfflineJsonFilesManager
import com.lantavia.evrovio.background_service.start_manager.BackgroundServiceOfflineStartManagerImpl
import com.lantavia.evrovio.background_service.start_manager.OfflineStartManager
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.PushNotificationEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.notifications.CommonNotificationManager
import com.lantavia.evrovio.datasource.services.commands.CommonSettingsService
import com.lantavia.evrovio.datasource.services.commands.ConnectApiService
import com.lantavia.evrovio.datasource.services.commands.DefaultAppSettingsService
import com.lantavia.evrovio.datasource.services.commands.EvrovioCommonService
import com.lantavia.evrovio.datasource.services.commands.KarmaService
import com.lantavia.evrovio.datasource.services.commands.LoginService
import com.lantavia.evrovio.datasource.services.commands.SubscriptionsService
import com.lantavia.evrovio.datasource.services.dependencies.SdksDependenciesService
import com.lantavia.evrovio.datasource.services.receivers.EvrovioPushNotificationsReceiver
import com.lantavia.evrovio.datasource.services.receivers.EvrovioScheduledNotificationsReceiver
import com.lantavia.evrovio.framework.CommonNotificationManagerImpl
import com.lantavia.evrovio.framework.EvrovioNotificationsManager
import com.lantavia.evrovio.framework.EvrovioOverlaysManager
import com.lantavia.evrovio.framework.EvrovioPushNotificationsManager
import com.lantavia.evrovio.framework.EvrovioScheduledNotificationsManager
import com.lantavia.evrovio.util.EncryptedSharedPreferencesHelper
import com.lantavia.evrovio.util.PermanentNotificationDriver
import com.lantavia.evrovio.util.ServiceCoroutineScope
import com.lantavia.evrovio.util.SharedPreferencesHelper
import dependencies.SdksDependenciesRepository
import event_handler.EventHandler
import event_handler.EventHandlersController
import event_handler.PushNotificationEventHandlerImpl
import notifications2.ProductNotifications
import notifications3.InAppNotificationEmitter
import offline.BootInitializer
import org.koin.dsl.bind
import org.koin.dsl.module

/** The services behind the Dart method calls (SDK, login, analytics, cloud requests, settings). */
val commandsServiceModule = module {
    single { EvrovioCommonService }
    single { LoginService }
    single { KarmaService }
    single { ConnectApiService }
    single { SubscriptionsService(get(), get(), get(), get()) }
    single { DefaultAppSettingsService(get(), get(), get()) }
    single { CommonSettingsService(get(), get()) }
}

val trackingServiceModule = module {
    single { AnalyticsTracker(get()) }
    single { KeepAliveTrackingHelper(get()) }
}

/** What the background service itself runs on: storage, notifications, receivers, data flows, offline start. */
val sdkBackgroundServiceModule = module {
    single { ServiceCoroutineScope() }
    single { EncryptedSharedPreferencesHelper(get()) }
    single { SharedPreferencesHelper(get()) }
    single { SettingsStore(get()) }
    single { AppConfigReader(get()) }

    single { PermanentNotificationDriver() }
    single { EvrovioNotificationsManager(get(), get(), get(), get()) }
    single { EvrovioOverlaysManager(get()) }
    single { InAppNotificationEmitter() }
    single { EvrovioPushNotificationsManager(get(), get(), get(), get()) }
    single { EvrovioPushNotificationsReceiver() }
    single { EvrovioScheduledNotificationsManager(get(), get(), get(), get(), get(), get()) }
    single { EvrovioScheduledNotificationsReceiver() }
    single { EngagementAlarmScheduler(get(), get(), get()) }
    single { EngagementNotifier(get(), get(), getOrNull()) }
    single { KeepAliveService(get(), get(), get(), get(), get(), get()) }
    single { ProductNotifications(get(), get(), get(), get(), get(), get(), get(), get()) }

    single { MainOfflineJsonFilesManager(get()) }
    single { PushNotificationsOfflineJsonFilesManager(get()) }
    single { UserAccountOfflineJsonFilesManager(get()) }
    single { MainDataFlowManager(get(), get(), get(), get()) }
    single { PushNotificationsDataFlowManager(get(), get(), get(), get()) }
    single { UserMiteNixManager(get(), get(), get(), get()) }
    single<DataFlowManager> {
        ForegroundAndBackgroundDataFlowManager(get(), get(), get(), get(), get(), get(), get(), get(), get())
    }

    // The plugin of the main "evrovio" channel; the service attaches it to the app's engine.
    single<ForegroundServiceHooks> { EvrovioPlugin2() }

    single { KarmaOfflineInitParamsProvider(get(), get()) }
    single<OfflineStartManager> {
        BackgroundServiceOfflineStartManagerImpl(
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
            get(), get(), get(), get(), get(), get(), get(), get(), get(),
        )
    }
    single { BootInitializer(get()) }
}

val sdkDependenciesServiceModule = module {
    single { SdksDependenciesService }
}

val sdkDependenciesRepositoryModule = module {
    single { SdksDependenciesRepository() }
}

/** The handlers that EvrovioPlugin2 hands every "evrovio" method call to. */
val commandsRepositoryModule = module {
    single<FlutterActivityHandler> {
        EvrovioCommonPlugin(
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
            get(), get(), get(), get(), get(),
        )
    }
    single<MethodCallHandler> { KarmaMethodCallHandler(get(), get(), get(), get()) }
    single<MethodCallResolver> { LoginHandler(get(), get(), get(), get(), get(), get(), get()) }
    single<ScopedMethodCallHandler> { ConnectApiHandler(get()) }
    // The Flutter helper handlers, which need the activity: permissions, usage stats, lock-screen
    // settings, notification payloads, downloads and misc.
    single { PermissionHandler() } bind ActivityResultListener::class
    single { UsageStatsHandler(get()) } bind ActivityResultListener::class
    single { LockScreenHandler() } bind ActivityResultListener::class
    single { NotificationsHandler(get()) } bind ActivityResultListener::class
    single { DownloadsHandler() } bind ActivityResultListener::class
    single { MiscHandler() } bind ActivityResultListener::class
}

val eventHandlersModule = module {
    single<CommonNotificationManager> { CommonNotificationManagerImpl(get(), get(), get(), get(), get()) }
    single<PushNotificationEventHandler> { PushNotificationEventHandlerImpl(get(), get(), get()) } bind EventHandler::class
    // Every loaded handler bound as EventHandler, the feature modules' included.
    single { EventHandlersController(getAll(), get()) }
}
