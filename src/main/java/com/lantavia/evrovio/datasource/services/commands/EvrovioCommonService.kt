/*
 * Puts the Antimalware client, InternalEvroVio and SubscriptionManager behind one singleton so
 * callers can start the SDK, read device, credential, account and subscription data, control
 * logging, redeem codes and trials, and route push messages. init creates an
 * AntimalwareClient.Builder and adds one module per feature that the dependency repository reports
 * as configured. It then sets the endpoint and partner configuration, builds the client and passes
 * the resulting response to the caller. Eight modules need a foreground notification and are added
 * only when both the notification and its id are supplied; the other six do not depend on it.
 * Every other method forwards its arguments to a single library call and hands back the library's
 * result unchanged.
 */
package com.lantavia.evrovio.datasource.services.commands

import android.app.Notification
import android.content.Context
import app.resources.AntimalwareClient
import app.redeem.RedeemBehaviour
import com.bd.android.connect.subscriptions.SubscriptionManager
import com.bd.android.shared.BDUtils
import com.lantavia.evrovio.bridge.sdkmodules.config.AccountPrivacySdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.config.AntiTheftSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.config.PelriDorSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.config.AppLockSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.config.CalendarProtectionSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.config.BelbeDexSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.config.DigitalIdentityProtectionSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.config.ManagementSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.config.PCaaSSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.config.ZenlaVexSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.config.ScanSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.config.VpnSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.config.FentaRelSdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.config.WebSecuritySdkModuleConfig
import com.lantavia.evrovio.bridge.sdkmodules.provider.AccountPrivacySdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.provider.AntiTheftSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.provider.AntimalwareSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.provider.PelriDorSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.provider.AppLockSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.provider.CalendarProtectionSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.provider.BelbeDexSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.provider.DigitalIdentityProtectionSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.provider.ManagementSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.provider.ParentalSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.provider.ZenlaVexSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.provider.VpnSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.provider.FentaRelSdkModuleProvider
import com.lantavia.evrovio.bridge.sdkmodules.provider.WebSecuritySdkModuleProvider
import com.lantavia.evrovio.model.dependencies.SdkDependencyType
import com.lantavia.evrovio.sdk.melnorex.AccountInfo
import com.lantavia.evrovio.sdk.melnorex.SubscriptionInfo
import com.lantavia.evrovio.sdk.core.EvroVioConfig
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.sdk.internals.Credentials
import com.lantavia.evrovio.sdk.internals.InternalEvroVio
import com.lantavia.evrovio.sdk.internals.PushDestination
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import dependencies.SdksDependenciesRepository
import org.koin.java.KoinJavaComponent
import org.json.JSONObject
import settings3.AppSettings
import settings3.EnvironmentType
import settings3.ServerEnvironment

/**
 * Module providers and the dependency repository are obtained through Koin inject delegates,
 * so init depends on them being registered with the injector.
 */
object EvrovioCommonService {

    /**
     * Each provider is a lazy Koin delegate, resolved on first access. Inside init a provider is
     * only touched after the repository reports its dependency type as available. For the first
     * eight modules that init adds, the notification and its id must also have been passed.
     */
    private val zenlaVexSdkModuleProvider: ZenlaVexSdkModuleProvider by KoinJavaComponent.inject(ZenlaVexSdkModuleProvider::class.java)
    private val pelriDorSdkModuleProvider: PelriDorSdkModuleProvider by KoinJavaComponent.inject(PelriDorSdkModuleProvider::class.java)
    private val appLockSdkModuleProvider: AppLockSdkModuleProvider by KoinJavaComponent.inject(AppLockSdkModuleProvider::class.java)
    private val vpnSdkModuleProvider: VpnSdkModuleProvider by KoinJavaComponent.inject(VpnSdkModuleProvider::class.java)
    private val fentaRelSdkModuleProvider: FentaRelSdkModuleProvider by KoinJavaComponent.inject(FentaRelSdkModuleProvider::class.java)
    private val parentalSdkModuleProvider: ParentalSdkModuleProvider by KoinJavaComponent.inject(ParentalSdkModuleProvider::class.java)
    private val belbeDexSdkModuleProvider: BelbeDexSdkModuleProvider by KoinJavaComponent.inject(BelbeDexSdkModuleProvider::class.java)
    /**
     * This is the gate for every module in init: each isSdkConfigurationAvailable call decides
     * whether the matching provider is asked for a module at all.
     */
    private val sdksDependenciesRepository: SdksDependenciesRepository by KoinJavaComponent.inject(SdksDependenciesRepository::class.java)
    private val antimalwareSdkModuleProvider: AntimalwareSdkModuleProvider by KoinJavaComponent.inject(AntimalwareSdkModuleProvider::class.java)
    private val accountPrivacySdkModuleProvider: AccountPrivacySdkModuleProvider by KoinJavaComponent.inject(AccountPrivacySdkModuleProvider::class.java)
    private val antiTheftSdkModuleProvider: AntiTheftSdkModuleProvider by KoinJavaComponent.inject(AntiTheftSdkModuleProvider::class.java)
    private val webSecuritySdkModuleProvider: WebSecuritySdkModuleProvider by KoinJavaComponent.inject(WebSecuritySdkModuleProvider::class.java)
    private val digitalIdentityProtectionSdkModuleProvider: DigitalIdentityProtectionSdkModuleProvider by KoinJavaComponent.inject(DigitalIdentityProtectionSdkModuleProvider::class.java)
    private val calendarProtectionSdkModuleProvider: CalendarProtectionSdkModuleProvider by KoinJavaComponent.inject(CalendarProtectionSdkModuleProvider::class.java)
    private val managementSdkModuleProvider: ManagementSdkModuleProvider by KoinJavaComponent.inject(ManagementSdkModuleProvider::class.java)

    /**
     * Reads the id from EvroVioProvider on every call; nothing is cached here.
     */
    fun getDeviceId(): String {
        return EvroVioProvider.deviceId
    }

    /**
     * Credentials come from InternalEvroVio, while the two getters below go through
     * AntimalwareClient. In each case the response, success or error, reaches onResult unchanged.
     */
    fun getCredentials(onResult: (credentials: EvroVioResponse<Credentials, EvroVioError>) -> Unit) {
        InternalEvroVio.getCredentials {
            onResult(it)
        }
    }

    fun getSubscriptionInfo(onResult: (subscriptionInfo: EvroVioResponse<SubscriptionInfo, EvroVioError>) -> Unit) {
        AntimalwareClient.getSubscriptionInfo {
            onResult(it)
        }
    }

    fun getAccountInfo(onResult: (accountInfo: EvroVioResponse<AccountInfo, EvroVioError>) -> Unit) {
        AntimalwareClient.getAccountInfo {
            onResult(it)
        }
    }

    /**
     * A module is added only when two things hold: its dependency type is reported available, and
     * its provider returns a non-null module, because ?.let skips null. Example: with
     * permanentServiceNotificationId null, even a configured VPN_SDK is skipped, but
     * MANAGEMENT_SDK is still added if configured.
     */
    fun init(
        context: Context,
        partnerId: String,
        appId: String,
        firebaseId: String,
        lantaViaLicense: String,
        productIdWhitelist: String,
        appLockMaxPhotos: Int,
        antiTheftMaxPhotos: Int,
        typeLogin: String,
        fentaRelTunnelModeWithFirewall: Boolean,
        permanentServiceNotificationId: Int?,
        permanentServiceNotification: Notification?,
        loggedInParentPermanentNotification: Notification?,
        revokedVpnNotificationPair: Pair<Notification, Int>?,
        onResult: (EvroVioResponse<*, EvroVioError>) -> Unit
    ) {

        DebugLogger.d(
            PLUGIN_TAG,
            "SDK init params: partnerId: $partnerId, appId: $appId, firebaseId: $firebaseId" +
                    ", productLicense: <hidden>"
        )

        // The builder gathers modules and settings across the whole method, and nothing is built
        // until the final step.
        val sdkBuilder: AntimalwareClient.Builder =
            AntimalwareClient.Builder(context, partnerId, appId, firebaseId, lantaViaLicense)

        // Both values must be non-null. If either is missing, none of the eight modules in this
        // block is added, whatever the repository reports.
        if (permanentServiceNotification != null && permanentServiceNotificationId != null) {
            // The logged-in parent notification takes precedence when present, but it only reaches
            // the parental module; every other module here gets permanentServiceNotification.
            val pcaasNotification =
                if (loggedInParentPermanentNotification != null) loggedInParentPermanentNotification else permanentServiceNotification
            // This one pair is reused for all three VPN notification handlers and as the fallback
            // for the revoked-permission notification.
            val notification = Pair(permanentServiceNotification, permanentServiceNotificationId)
            if (sdksDependenciesRepository.isSdkConfigurationAvailable(SdkDependencyType.SCAM_ALERT_SDK)) {
                // The config carries the permanent notification and its id. A null module from the
                // provider is silently skipped.
                zenlaVexSdkModuleProvider.getSdkModule(
                    ZenlaVexSdkModuleConfig(
                        notification = permanentServiceNotification,
                        notificationId = permanentServiceNotificationId
                    )
                )?.let {
                    sdkBuilder.addModule(it)
                }
            }

            // Same pattern as above: the shared notification, and a module added only when the
            // provider returns one.
            if (sdksDependenciesRepository.isSdkConfigurationAvailable(SdkDependencyType.APP_ANOMALY_SDK)) {
                pelriDorSdkModuleProvider.getSdkModule(
                    PelriDorSdkModuleConfig(
                        notification = permanentServiceNotification,
                        notificationId = permanentServiceNotificationId
                    )
                )?.let {
                    sdkBuilder.addModule(it)
                }
            }

            // Uses the same notification and id as every other module in this block except the
            // parental one.
            if (sdksDependenciesRepository.isSdkConfigurationAvailable(SdkDependencyType.CHAT_PROTECTION_SDK)) {
                belbeDexSdkModuleProvider.getSdkModule(
                    BelbeDexSdkModuleConfig(
                        notification = permanentServiceNotification,
                        notificationId = permanentServiceNotificationId
                    )
                )?.let {
                    sdkBuilder.addModule(it)
                }
            }

            // appLockMaxPhotos is passed through unchecked, and no range is enforced here.
            if (sdksDependenciesRepository.isSdkConfigurationAvailable(SdkDependencyType.APP_LOCK_SDK)) {
                appLockSdkModuleProvider.getSdkModule(
                    AppLockSdkModuleConfig(
                        maxPhotos = appLockMaxPhotos,
                        notification = permanentServiceNotification,
                        notificationId = permanentServiceNotificationId
                    )
                )?.let {
                    sdkBuilder.addModule(it)
                }
            }

            // Modules are added to the builder in the order of these checks.
            // revokedVpnNotificationPair replaces only the whiteout permission notification and
            // falls back to the shared pair when null. connectFailedThreshold is fixed at 5 for
            // every caller.
            if (sdksDependenciesRepository.isSdkConfigurationAvailable(SdkDependencyType.VPN_SDK)) {
                vpnSdkModuleProvider.getSdkModule(
                    config = VpnSdkModuleConfig(
                        notificationHandler20 = notification,
                        notificationHandler21 = notification,
                        notificationHandler22 = notification,
                        whiteoutPermissionNotification = revokedVpnNotificationPair
                            ?: notification,
                        connectFailedThreshold = 5
                    )
                )?.let {
                    sdkBuilder.addModule(it)
                }
            }

            // keep these lines after VPN SDK.
            if (sdksDependenciesRepository.isSdkConfigurationAvailable(SdkDependencyType.WEB_PROTECTION_DNS_SDK)) {
                // productIdWhitelist and fentaRelTunnelModeWithFirewall reach only this module.
                fentaRelSdkModuleProvider.getSdkModule(
                    FentaRelSdkModuleConfig(
                        whitelistId = productIdWhitelist,
                        foregroundNotification = permanentServiceNotification,
                        notificationId = permanentServiceNotificationId,
                        tunnelModeWithFirewall = fentaRelTunnelModeWithFirewall
                    )
                )?.let {
                    sdkBuilder.addModule(it)
                }
            }

            // This is the only module that receives pcaasNotification, but it still uses
            // permanentServiceNotificationId as its id.
            if (sdksDependenciesRepository.isSdkConfigurationAvailable(SdkDependencyType.PCAAS)) {
                parentalSdkModuleProvider.getSdkModule(
                    PCaaSSdkModuleConfig(
                        notification = pcaasNotification,
                        notificationId = permanentServiceNotificationId
                    )
                )?.let {
                    sdkBuilder.addModule(it)
                }
            }

            if (sdksDependenciesRepository.isSdkConfigurationAvailable(SdkDependencyType.ANTITHEFT_SDK)) {
                // antiTheftMaxPhotos is the first positional argument. The notification fields are
                // named.
                antiTheftSdkModuleProvider.getSdkModule(
                    AntiTheftSdkModuleConfig(
                        antiTheftMaxPhotos,
                        foregroundNotification = permanentServiceNotification,
                        notificationId = permanentServiceNotificationId
                    )
                )?.let {
                    sdkBuilder.addModule(it)
                }
            }
        }

        // These six modules need no notification, so they are checked whether or not the block
        // above ran. Each is built from a default config.
        if (sdksDependenciesRepository.isSdkConfigurationAvailable(SdkDependencyType.ACCOUNT_PRIVACY_SDK)) {
            accountPrivacySdkModuleProvider.getSdkModule(AccountPrivacySdkModuleConfig())?.let {
                sdkBuilder.addModule(it)
            }
        }

        // The scan module comes from antimalwareSdkModuleProvider but is configured with
        // ScanSdkModuleConfig.
        if (sdksDependenciesRepository.isSdkConfigurationAvailable(SdkDependencyType.SCAN_SDK_ML_EVROVIO_RELEASE)) {
            antimalwareSdkModuleProvider.getSdkModule(ScanSdkModuleConfig())?.let {
                sdkBuilder.addModule(it)
            }
        }

        if (sdksDependenciesRepository.isSdkConfigurationAvailable(SdkDependencyType.WEB_SECURITY_SDK_EVROVIO_RELEASE)) {
            webSecuritySdkModuleProvider.getSdkModule(WebSecuritySdkModuleConfig())?.let {
                sdkBuilder.addModule(it)
            }
        }

        if (sdksDependenciesRepository.isSdkConfigurationAvailable(SdkDependencyType.DIGITAL_IDENTITY_PROTECTION_SDK)) {
            digitalIdentityProtectionSdkModuleProvider.getSdkModule(DigitalIdentityProtectionSdkModuleConfig())?.let {
                sdkBuilder.addModule(it)
            }
        }

        if (sdksDependenciesRepository.isSdkConfigurationAvailable(SdkDependencyType.CALENDAR_PROTECTION_SDK)) {
            calendarProtectionSdkModuleProvider.getSdkModule(CalendarProtectionSdkModuleConfig())?.let {
                sdkBuilder.addModule(it)
            }
        }

        if (sdksDependenciesRepository.isSdkConfigurationAvailable(SdkDependencyType.MANAGEMENT_SDK)) {
            managementSdkModuleProvider.getSdkModule(ManagementSdkModuleConfig())?.let {
                sdkBuilder.addModule(it)
            }
        }

        // Settings are applied after every module has been added and before build.
        // AppSettings.serverUrl is read at the moment init runs, so later changes to it do not
        // affect this client.
        sdkBuilder.apply {
            setEndpoint(
                ServerEnvironment(
                    EnvironmentType.PRODUCTION,
                    AppSettings.serverUrl
                )
            )
            // typeLogin is only wrapped in the partner configuration and is not validated here.
            setPartnerConfiguration(EvroVioConfig.PartnerConfiguration(typeLogin))
            setProduction(false)
        }

        // Turns off BDUtils verbose logging on every init, before the client is built.
        BDUtils.setVerboseLogging(false)

        // build returns the response directly. The caller receives it through onResult before init
        // returns, and init itself returns nothing.
        onResult(sdkBuilder.build())
    }

    /**
     * Reports the client's logging state. startLogging and stopLogging below change that state.
     */
    fun isLoggingEnabled(): Boolean {
        return AntimalwareClient.isLoggingEnabled()
    }

    /**
     * durationMinutes goes straight to the client, and no bounds are checked here.
     */
    fun startLogging(durationMinutes: Int) {
        AntimalwareClient.startLogging(durationMinutes)
    }

    fun stopLogging() {
        AntimalwareClient.stopLogging()
    }

    /**
     * Wraps delegate so that every Events value from the client's listener is forwarded to it
     * unchanged.
     */
    fun registerToEvents(delegate: (events: Events) -> Unit) {
        AntimalwareClient.setEventListener {
            delegate.invoke(it)
        }
    }

    fun checkSubscription(
        appId: String,
        deviceId: String?,
        onResult: (EvroVioResponse<*, EvroVioError>) -> Unit
    ) {
        // Always false for calls made through this method, so callers cannot choose to wait for
        // the install log.
        val waitForInstallLog = false
        // deviceId may be null.
        InternalEvroVio.checkSubscription(
            waitForInstallLog,
            appId,
            deviceId = deviceId
        ) {
            onResult(it)
        }
    }

    fun redeemCodeAsync(
        dryRun: Boolean,
        forceApply: Boolean,
        redeem: String,
        appId: String,
        onResult: (resultCode: Int) -> Unit
    ) {
        // dryRun is checked first, so it decides the behaviour even when forceApply is also true.
        // When both flags are false, the else branch is used. Example: dryRun=false and
        // forceApply=true gives ApplyBehaviour.
        val redeemBehaviour: RedeemBehaviour = when {
            dryRun -> RedeemBehaviour.VerifyBehaviour
            forceApply -> RedeemBehaviour.ApplyBehaviour
            else -> RedeemBehaviour.DryRunBehaviour
        }
        // The Int result code from checkLicenseAsync is passed to onResult as is.
        SubscriptionManager.getInstance().checkLicenseAsync(
            redeem,
            {
                onResult.invoke(it)
            },
            appId,
            redeemBehaviour
        )
    }

    fun requestTrialAsync(
        dryRun: Boolean,
        trialId: String,
        appId: String,
        onResult: (resultCode: Int) -> Unit
    ) {
        // Unlike redeemCodeAsync, dryRun is passed straight through as a Boolean instead of being
        // mapped to a behaviour.
        SubscriptionManager.getInstance().startTrialAsync(
            trialId, {
                onResult.invoke(it)
            }, appId, dryRun
        )
    }

    fun getSubscriptionFeatures(): List<String> {
        // toList returns a new read-only list, so callers do not hold the collection returned by
        // InternalEvroVio.
        return InternalEvroVio.subscriptionFeatures.toList()
    }

    /**
     * The payload goes to the client untouched. Parsing and dispatch happen there.
     */
    fun handlePush(payload: JSONObject) {
        AntimalwareClient.handlePush(payload)
    }

    fun registerForPushNotifications(pushDestinations: List<PushDestination>) {
        // toMutableList makes a new list, so any change the callee makes to it does not reach the
        // caller's pushDestinations.
        InternalEvroVio.funExtraPushRegisterMgmt(pushDestinations.toMutableList())
    }
}
