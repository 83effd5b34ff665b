package com.lantavia.evrovio.di

import com.lantavia.evrovio.bridge.fake_sdkmodules.background_service.controller.FakeAntimalwareDataFlowManagerImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.background_service.controller.FakeBelbeDexDataFlowManagerImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.background_service.controller.FakePelriDorDataFlowManagerImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.background_service.controller.FakeVpnDataFlowManagerImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.background_service.controller.FakeZenlaVexDataFlowManagerImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.datasource.services.feature_settings.FakeAccountPrivacySettingsServiceImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.datasource.services.feature_settings.FakeAntiTheftSettingsServiceImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.datasource.services.feature_settings.FakeAntimalwareSettingsServiceImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.datasource.services.feature_settings.FakeAppLockSettingsServiceImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.datasource.services.feature_settings.FakeBelbeDexSettingsServiceImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.datasource.services.feature_settings.FakeFentaRelSettingsServiceImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.datasource.services.feature_settings.FakeManagementSettingsServiceImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.datasource.services.feature_settings.FakeParentalSettingsServiceImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.datasource.services.feature_settings.FakePelriDorSettingsServiceImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.datasource.services.feature_settings.FakeVpnSettingsServiceImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.datasource.services.feature_settings.FakeZenlaVexSettingsServiceImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.event_handler.FakeAccountPrivacyEventHandlerImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.event_handler.FakeAntiTheftEventHandlerImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.event_handler.FakeAntimalwareEventHandlerImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.event_handler.FakeAppLockEventHandlerImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.event_handler.FakeBelbeDexEventHandlerImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.event_handler.FakeDigitalIdentityProtectionEventHandlerImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.event_handler.FakeFentaRelEventHandlerImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.event_handler.FakeParentalEventHandlerImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.event_handler.FakePelriDorEventHandlerImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.event_handler.FakeVpnEventHandlerImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.event_handler.FakeZenlaVexEventHandlerImpl
import com.lantavia.evrovio.bridge.fake_sdkmodules.notifications.FakeManagementNotificationManagerImpl
import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.AntimalwareDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.BelbeDexDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.PelriDorDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.VpnDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.ZenlaVexDataFlowManager
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.AccountPrivacySettingsService
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.AntiTheftSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.AntimalwareSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.AppLockSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.BelbeDexSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.FentaRelSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.ManagementSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.ParentalSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.PelriDorSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.VpnSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.ZenlaVexSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AccountPrivacyEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AntiTheftEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AntimalwareEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AppLockEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.BelbeDexEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.DigitalIdentityProtectionEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.FentaRelEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.ParentalEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.PelriDorEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.VpnEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.ZenlaVexEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.notifications.ManagementNotificationManager
import com.lantavia.evrovio.di.util.getFeatureSdkModuleInternalKoinModules
import com.lantavia.evrovio.model.dependencies.SrcDirDependencyType
import org.koin.core.module.Module
import org.koin.dsl.module

// Stand-ins for a module that is not in the build: they report the feature unsupported, so the
// shared classes that need every feature's settings service, event handler and data flow can be
// built without it. The service loads these first; a feature's own modules, loaded after them,
// replace whatever they define again. Features with nothing to stand in for have an empty module.

val accountPrivacyFakeSdkBridgeModule = module {
    single<AccountPrivacySettingsService> { FakeAccountPrivacySettingsServiceImpl() }
    single<AccountPrivacyEventHandler> { FakeAccountPrivacyEventHandlerImpl() }
}

val antiTheftFakeSdkBridgeModule = module {
    single<AntiTheftSettingsService> { FakeAntiTheftSettingsServiceImpl() }
    single<AntiTheftEventHandler> { FakeAntiTheftEventHandlerImpl() }
}

val pelriDorFakeSdkBridgeModule = module {
    single<PelriDorSettingsService> { FakePelriDorSettingsServiceImpl() }
    single<PelriDorEventHandler> { FakePelriDorEventHandlerImpl() }
    single<PelriDorDataFlowManager> { FakePelriDorDataFlowManagerImpl() }
}

val vpnFakeSdkBridgeModule = module {
    single<VpnSettingsService> { FakeVpnSettingsServiceImpl() }
    single<VpnEventHandler> { FakeVpnEventHandlerImpl() }
    single<VpnDataFlowManager> { FakeVpnDataFlowManagerImpl() }
}

val appLockFakeSdkBridgeModule = module {
    single<AppLockSettingsService> { FakeAppLockSettingsServiceImpl() }
    single<AppLockEventHandler> { FakeAppLockEventHandlerImpl() }
}

val antimalwareFakeSdkBridgeModule = module {
    single<AntimalwareSettingsService> { FakeAntimalwareSettingsServiceImpl() }
    single<AntimalwareEventHandler> { FakeAntimalwareEventHandlerImpl() }
    single<AntimalwareDataFlowManager> { FakeAntimalwareDataFlowManagerImpl() }
}

val zenlaVexFakeSdkBridgeModule = module {
    single<ZenlaVexSettingsService> { FakeZenlaVexSettingsServiceImpl() }
    single<ZenlaVexEventHandler> { FakeZenlaVexEventHandlerImpl() }
    single<ZenlaVexDataFlowManager> { FakeZenlaVexDataFlowManagerImpl() }
}

val parentalFakeSdkBridgeModule = module {
    single<ParentalSettingsService> { FakeParentalSettingsServiceImpl() }
    single<ParentalEventHandler> { FakeParentalEventHandlerImpl() }
}

val belbeDexFakeSdkBridgeModule = module {
    single<BelbeDexSettingsService> { FakeBelbeDexSettingsServiceImpl() }
    single<BelbeDexEventHandler> { FakeBelbeDexEventHandlerImpl() }
    single<BelbeDexDataFlowManager> { FakeBelbeDexDataFlowManagerImpl() }
}

val fentaRelFakeSdkBridgeModule = module {
    single<FentaRelSettingsService> { FakeFentaRelSettingsServiceImpl() }
    single<FentaRelEventHandler> { FakeFentaRelEventHandlerImpl() }
}

val calendarProtectionFakeSdkBridgeModule = module { }

val digitalIdentityProtectionFakeSdkBridgeModule = module {
    single<DigitalIdentityProtectionEventHandler> { FakeDigitalIdentityProtectionEventHandlerImpl() }
}

val webSecurityFakeSdkBridgeModule = module { }

val managementFakeSdkBridgeModule = module {
    single<ManagementSettingsService> { FakeManagementSettingsServiceImpl() }
    single<ManagementNotificationManager> { FakeManagementNotificationManagerImpl() }
}

// Each feature shipped in the tree brings its own modules through
// com.lantavia.evrovio.<srcDirName>.bridge.di.InternalKoinModules, found by name at start; a
// feature whose provider class is not in the build gives an empty list. The calendar, digital
// identity, parental (pcaas), VPN, web security and management SDKs have no code in the tree.

val accountPrivacySdkInternalAndOverwriteKoinModules: List<Module>
    get() = getFeatureSdkModuleInternalKoinModules(SrcDirDependencyType.ACCOUNT_PRIVACY)

val antiTheftSdkInternalAndOverwriteKoinModules: List<Module>
    get() = getFeatureSdkModuleInternalKoinModules(SrcDirDependencyType.ANTITHEFT)

val pelriDorSdkInternalAndOverwriteKoinModules: List<Module>
    get() = getFeatureSdkModuleInternalKoinModules(SrcDirDependencyType.PELRIDOR)

val appLockSdkInternalAndOverwriteKoinModules: List<Module>
    get() = getFeatureSdkModuleInternalKoinModules(SrcDirDependencyType.APP_LOCK)

val calendarProtectionSdkInternalAndOverwriteKoinModules: List<Module> = emptyList()

val belbeDexSdkInternalAndOverwriteKoinModules: List<Module>
    get() = getFeatureSdkModuleInternalKoinModules(SrcDirDependencyType.BELBEDEX)

val dipSdkInternalAndOverwriteKoinModules: List<Module> = emptyList()

val pcaasSdkInternalAndOverwriteKoinModules: List<Module> = emptyList()

val zenlaVexSdkInternalAndOverwriteKoinModules: List<Module>
    get() = getFeatureSdkModuleInternalKoinModules(SrcDirDependencyType.ZENLAVEX)

val antimalwareSdkInternalAndOverwriteKoinModules: List<Module>
    get() = getFeatureSdkModuleInternalKoinModules(SrcDirDependencyType.SCAN)

val vpnSdkInternalAndOverwriteKoinModules: List<Module> = emptyList()

val fentaRelSdkInternalAndOverwriteKoinModules: List<Module>
    get() = getFeatureSdkModuleInternalKoinModules(SrcDirDependencyType.FENTAREL)

val webSecuritySdkInternalAndOverwriteKoinModules: List<Module> = emptyList()

val managementSdkInternalAndOverwriteKoinModules: List<Module> = emptyList()
