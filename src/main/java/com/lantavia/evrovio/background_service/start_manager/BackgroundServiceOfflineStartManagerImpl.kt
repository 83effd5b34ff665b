/*
 * Runs the offline start of a background service: it supplies the service start intent, records
 * the activity class, initializes the main SDK and the Karma SDK, and replays stored feature
 * settings. Each SDK init builds a Flutter MethodCall from the settings store or a params provider
 * and hands it straight to a handler, along with a MethodChannel.Result callback. initializeSdk
 * turns that callback into a suspending result and throws on failure. The Karma calls catch
 * exceptions and only log or report failures. Settings restore fans out into parallel coroutines
 * on the default dispatcher, and initializeKarmaSdk always finishes by calling
 * initializeKarmaAnalytics.
 */
package com.lantavia.evrovio.background_service.start_manager

import android.content.Context
import android.content.Intent

import app.commands.FlutterActivityHandler
import app.commands.MethodCallHandler
import app.karma.KarmaOfflineInitParamsProvider
import app.settings.ActivityHolder
import app.settings.SettingsStore

import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.AccountPrivacySettingsService
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.AntiTheftSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.AntimalwareSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.PelriDorSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.AppLockSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.BelbeDexSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.ManagementSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.ParentalSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.ZenlaVexSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.VpnSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.FentaRelSettingsService
import com.lantavia.evrovio.datasource.services.commands.CommonSettingsService
import com.lantavia.evrovio.framework.EvrovioPushNotificationsManager
import com.lantavia.evrovio.model.push.PushNotificationsConfig
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.FirebaseLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.ServiceCoroutineScope

import com.squareup.moshi.Moshi

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Implements OfflineStartManager by handing almost all work to injected collaborators. It keeps no
 * mutable state of its own, and the only global state it writes is
 * ActivityHolder.currentActivityClass in startService.
 */
internal class BackgroundServiceOfflineStartManagerImpl(
    evrovioCommonRepository: FlutterActivityHandler,
    settingsStoreManager: SettingsStore,
    serviceCoroutineScope: ServiceCoroutineScope,
    commonSettingsService: CommonSettingsService,
    accountPrivacySettingsService: AccountPrivacySettingsService,
    antimalwareSettingsService: AntimalwareSettingsService,
    pelriDorSettingsService: PelriDorSettingsService,
    vpnSettingsService: VpnSettingsService,
    zenlaVexSettingsService: ZenlaVexSettingsService,
    belbeDexSettingsService: BelbeDexSettingsService,
    fentaRelSettingsService: FentaRelSettingsService,
    antiTheftSettingsService: AntiTheftSettingsService,
    appLockSettingsService: AppLockSettingsService,
    parentalSettingsService: ParentalSettingsService,
    managementSettingsService: ManagementSettingsService,
    karmaRepository: MethodCallHandler,
    evrovioPushNotificationsManager: EvrovioPushNotificationsManager,
    moshi: Moshi,
    karmaOfflineInitParamsProvider: KarmaOfflineInitParamsProvider,
) : OfflineStartManager {

    /**
     * Each constructor argument is kept in a private read-only property, some under a shorter
     * name. None of them is reassigned, so the instance holds the same collaborators for its whole
     * lifetime.
     */
    private val commonRepository: FlutterActivityHandler = evrovioCommonRepository
    private val settingsStore: SettingsStore = settingsStoreManager
    /**
     * Used only by initializeSdk, which passes it to the common handler together with the init
     * call.
     */
    private val coroutineScope: ServiceCoroutineScope = serviceCoroutineScope
    private val commonSettings: CommonSettingsService = commonSettingsService
    private val accountPrivacySettings: AccountPrivacySettingsService = accountPrivacySettingsService
    private val antimalwareSettings: AntimalwareSettingsService = antimalwareSettingsService
    private val pelriDorSettings: PelriDorSettingsService = pelriDorSettingsService
    private val vpnSettings: VpnSettingsService = vpnSettingsService
    private val zenlaVexSettings: ZenlaVexSettingsService = zenlaVexSettingsService
    private val belbeDexSettings: BelbeDexSettingsService = belbeDexSettingsService
    private val fentaRelSettings: FentaRelSettingsService = fentaRelSettingsService
    private val antiTheftSettings: AntiTheftSettingsService = antiTheftSettingsService
    private val appLockSettings: AppLockSettingsService = appLockSettingsService
    private val parentalSettings: ParentalSettingsService = parentalSettingsService
    private val managementSettings: ManagementSettingsService = managementSettingsService
    /**
     * Receives both Karma calls: the SDK init call from initializeKarmaSdk and the analytics
     * collection call from initializeKarmaAnalytics.
     */
    private val karmaRepository: MethodCallHandler = karmaRepository
    private val pushNotificationsManager: EvrovioPushNotificationsManager = evrovioPushNotificationsManager
    /**
     * Used only to parse the stored push notifications config JSON during settings restore.
     */
    private val moshi: Moshi = moshi
    /**
     * Builds the Karma init MethodCall from a Context, which is why initializeKarmaSdk takes a
     * context and initializeSdk does not.
     */
    private val karmaOfflineInitParamsProvider: KarmaOfflineInitParamsProvider = karmaOfflineInitParamsProvider

    /**
     * Returns whatever intent the settings store builds; a null result goes straight to the caller
     * with no fallback.
     */
    override fun getStartIntent(): Intent? {
        return settingsStore.buildServiceIntent()
    }

    /**
     * Starts nothing itself. Its only effect is the global write below, so code that reads
     * ActivityHolder.currentActivityClass sees the stored class only after this has run.
     */
    override fun startService() {
        // Persist the stored activity class to ActivityHolder.
        ActivityHolder.currentActivityClass = settingsStore.getActivityClass()
    }

    /**
     * Sends the Karma init call, then the analytics collection call whatever the outcome of the
     * first. Although it is declared suspend, it never waits on the Result callback, which only
     * logs. The method may therefore return before the handler answers, and Karma failures never
     * reach the caller.
     */
    override suspend fun initializeKarmaSdk(context: Context) {
        try {
            // Building the call sits inside the try, so an exception from the params provider is
            // reported the same way as one thrown by the handler.
            val initCall = karmaOfflineInitParamsProvider.buildInitCall(context)
            // A false return means the handler did not take the call. That case is both reported
            // to FirebaseLogger as a non-fatal and logged, whereas the error callback is only
            // logged.
            if (!karmaRepository.onMethodCall(initCall, object : MethodChannel.Result {
                    // Left empty, so a handler that answers notImplemented produces no log or
                    // report here.
                    override fun notImplemented() {
                    }

                    // Errors delivered through the callback are only logged and never sent to
                    // FirebaseLogger, unlike a refused call or a thrown exception.
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        DebugLogger.e(
                            PLUGIN_TAG,
                            "Offline - Karma SDK Initialization error code: $errorCode, message: $errorMessage, details: $errorDetails",
                        )
                    }

                    override fun success(result: Any?) {
                        DebugLogger.i(PLUGIN_TAG, "Offline - Karma SDK Initialization successful")
                    }
                }, false)
            ) {
                // The non-fatal message leaves out the method name; only the debug log below
                // includes it.
                FirebaseLogger.trackNonFatal(Exception("Offline - Karma SDK Initialization error - Failed to handle method"))
                DebugLogger.e(
                    PLUGIN_TAG,
                    "Offline - Karma SDK Initialization error - Failed to handled method: ${initCall.method}",
                )
            }
        } catch (e: Exception) {
            // The exception is reported and then swallowed, so execution still falls through to
            // the analytics call.
            FirebaseLogger.trackNonFatal(e)
            DebugLogger.e(PLUGIN_TAG, "Offline - Karma SDK Initialization Exception: $e")
        }

        // Sits outside the try block, so it runs after both the success and failure paths; it
        // handles its own exceptions.
        initializeKarmaAnalytics()
    }

    /**
     * Reloads each stored settings group and saves it back, with the groups running in parallel on
     * the default dispatcher. Each child skips an unsupported feature and skips a group whose load
     * returns null. Otherwise it saves the loaded value with true as the second argument. Because
     * the children run under withContext, an exception in one cancels its siblings and is rethrown
     * to the caller once they have all stopped.
     */
    override suspend fun restoreLastAppServiceStartFeaturesSettings() {
        withContext(Dispatchers.Default) {
            // The list collects the Job from every launch so joinAll can wait on them. Each child
            // starts as soon as it is launched, not when joinAll runs.
            listOf(
                launch {
                    // The common settings group has no support check and is always attempted.
                    commonSettings.loadCommonFeatureSettings()?.let {
                        commonSettings.saveCommonFeatureSettings(it, true)
                    }
                },
                launch {
                    // The FentaRel group is restored only when its service reports the feature as
                    // supported; otherwise this coroutine finishes at once.
                    if (fentaRelSettings.isSupportedFeatureSettings()) {
                        fentaRelSettings.loadFentaRelFeatureSettings()?.let {
                            fentaRelSettings.saveFentaRelFeatureSettings(it, true)
                        }
                    }
                },
                launch {
                    // The six antimalware groups share one coroutine, so they are restored one
                    // after another in this order. An exception part way through stops the groups
                    // after it.
                    if (antimalwareSettings.isSupportedFeatureSettings()) {
                        antimalwareSettings.loadAntimalwareAutoScanOverlaysSettings()?.let {
                            antimalwareSettings.saveAntimalwareAutoScanOverlaysSettings(it, true)
                        }

                        antimalwareSettings.loadAntimalwareAutoScanToastsSettings()?.let {
                            antimalwareSettings.saveAntimalwareAutoScanToastsSettings(it, true)
                        }

                        antimalwareSettings.loadAntimalwareManualScanStatesNotificationSettings()?.let {
                            antimalwareSettings.saveAntimalwareManualScanStatesNotificationSettings(
                                it,
                                true,
                            )
                        }

                        antimalwareSettings.loadAntimalwareThreatsNamesSettings()?.let {
                            antimalwareSettings.saveAntimalwareThreatsNamesSettings(it, true)
                        }

                        antimalwareSettings.loadAntimalwareThreatsDetectedNotificationsSettings()?.let {
                            antimalwareSettings.saveAntimalwareThreatsDetectedNotificationsSettings(
                                it,
                                true,
                            )
                        }

                        antimalwareSettings.loadAntimalwareFeatureActivationNotificationsSettings()?.let {
                            antimalwareSettings.saveAntimalwareFeatureActivationNotificationsSettings(
                                it,
                                true,
                            )
                        }
                    }
                },
                launch {
                    // Anti-theft feature settings and anti-theft notification settings run in
                    // separate coroutines, each repeating the support check, so neither waits on
                    // the other.
                    if (antiTheftSettings.isSupportedFeatureSettings()) {
                        antiTheftSettings.loadAntiTheftFeatureSettings()?.let {
                            antiTheftSettings.saveAntiTheftFeatureSettings(it, true)
                        }
                    }
                },
                launch {
                    if (antiTheftSettings.isSupportedFeatureSettings()) {
                        antiTheftSettings.loadAntiTheftNotificationsSettings()?.let {
                            antiTheftSettings.saveAntiTheftNotificationsSettings(it, true)
                        }
                    }
                },
                launch {
                    if (parentalSettings.isSupportedFeatureSettings()) {
                        parentalSettings.loadParentalTimeNotificationsSettings()?.let {
                            parentalSettings.saveParentalTimeNotificationsSettings(it, true)
                        }
                    }
                },
                launch {
                    // The ask-for-more-time group is gated on managementSettings support, not on
                    // parentalSettings.
                    if (managementSettings.isSupportedFeatureSettings()) {
                        managementSettings.loadParentalControlAskForMoreTimeNotificationSettings()?.let {
                            managementSettings.saveParentalControlAskForMoreTimeNotificationSettings(
                                it,
                                true,
                            )
                        }
                    }
                },
                launch {
                    // Unlike anti-theft, the two PelriDor groups share one coroutine and are
                    // restored in sequence.
                    if (pelriDorSettings.isSupportedFeatureSettings()) {
                        pelriDorSettings.loadPelriDorThreatsDetectedNotificationsSettings()?.let {
                            pelriDorSettings.savePelriDorThreatsDetectedNotificationsSettings(
                                it,
                                true,
                            )
                        }

                        pelriDorSettings.loadPelriDorEventOverlaySettings()?.let {
                            pelriDorSettings.savePelriDorEventOverlaySettings(it, true)
                        }
                    }
                },
                launch {
                    if (accountPrivacySettings.isSupportedFeatureSettings()) {
                        accountPrivacySettings.loadAccountPrivacyScanCompletedNotificationSettings()
                            ?.let {
                                accountPrivacySettings.saveAccountPrivacyScanCompletedNotificationSettings(
                                    it,
                                    true,
                                )
                            }
                    }
                },
                launch {
                    // Each ZenlaVex group, and likewise each BelbeDex group below, gets its own
                    // coroutine and its own support check. A slow load in one group therefore does
                    // not delay the others.
                    if (zenlaVexSettings.isSupportedFeatureSettings()) {
                        zenlaVexSettings.loadZenlaVexThreatUrlNotificationSettings()?.let {
                            zenlaVexSettings.saveZenlaVexThreatUrlNotificationSettings(it, true)
                        }
                    }
                },
                launch {
                    if (zenlaVexSettings.isSupportedFeatureSettings()) {
                        zenlaVexSettings.loadZenlaVexThreatUrlAlertOverlaySettings()?.let {
                            zenlaVexSettings.saveZenlaVexThreatUrlAlertOverlaySettings(it, true)
                        }
                    }
                },
                launch {
                    if (zenlaVexSettings.isSupportedFeatureSettings()) {
                        zenlaVexSettings.loadZenlaVexNotificationsSettings()?.let {
                            zenlaVexSettings.saveZenlaVexNotificationsSettings(it, true)
                        }
                    }
                },
                launch {
                    if (belbeDexSettings.isSupportedFeatureSettings()) {
                        belbeDexSettings.loadBelbeDexThreatUrlNotificationSettings()?.let {
                            belbeDexSettings.saveBelbeDexThreatUrlNotificationSettings(
                                it,
                                true,
                            )
                        }
                    }
                },
                launch {
                    if (belbeDexSettings.isSupportedFeatureSettings()) {
                        belbeDexSettings.loadBelbeDexThreatUrlAlertOverlaySettings()?.let {
                            belbeDexSettings.saveBelbeDexThreatUrlAlertOverlaySettings(
                                it,
                                true,
                            )
                        }
                    }
                },
                launch {
                    if (belbeDexSettings.isSupportedFeatureSettings()) {
                        belbeDexSettings.loadBelbeDexNotificationsSettings()?.let {
                            belbeDexSettings.saveBelbeDexNotificationsSettings(it, true)
                        }
                    }
                },
                launch {
                    // Each of the six VPN groups has its own coroutine, so the VPN support check
                    // runs six times, once per group.
                    if (vpnSettings.isSupportedFeatureSettings()) {
                        vpnSettings.loadVpnUnsecuredWifiProtectionStateFeatureSettings()?.let {
                            vpnSettings.saveVpnUnsecuredWifiProtectionStateFeatureSettings(it, true)
                        }
                    }
                },
                launch {
                    if (vpnSettings.isSupportedFeatureSettings()) {
                        vpnSettings.loadVpnProductAgreementStateFeatureSettings()?.let {
                            vpnSettings.saveVpnProductAgreementStateFeatureSettings(it, true)
                        }
                    }
                },
                launch {
                    if (vpnSettings.isSupportedFeatureSettings()) {
                        vpnSettings.loadVpnDraftConnectionOptionsFeatureSettings()?.let {
                            vpnSettings.saveVpnDraftConnectionOptionsFeatureSettings(it, true)
                        }
                    }
                },
                launch {
                    if (vpnSettings.isSupportedFeatureSettings()) {
                        vpnSettings.loadVpnActiveConnectionOptionsFeatureSettings()?.let {
                            vpnSettings.saveVpnActiveConnectionOptionsFeatureSettings(it, true)
                        }
                    }
                },
                launch {
                    if (vpnSettings.isSupportedFeatureSettings()) {
                        vpnSettings.loadVpnDefaultConnectionOptionsFeatureSettings()?.let {
                            vpnSettings.saveVpnDefaultConnectionOptionsFeatureSettings(it, true)
                        }
                    }
                },
                launch {
                    if (vpnSettings.isSupportedFeatureSettings()) {
                        vpnSettings.loadVpnNotificationsSettings()?.let {
                            vpnSettings.saveVpnNotificationsSettings(it, true)
                        }
                    }
                },
                launch {
                    if (appLockSettings.isSupportedFeatureSettings()) {
                        appLockSettings.loadAppLockFeatureSettings()?.let {
                            appLockSettings.saveAppLockNotificationsSettings(it, true)
                        }
                    }
                },
                launch {
                    // The push config is stored as a JSON string; when none is stored, this
                    // coroutine does nothing.
                    settingsStore.getAppPushNotificationsConfig()?.let {
                        val pushNotificationsConfig = try {
                            // A parse failure is logged and turned into null, so a malformed
                            // stored config skips push setup instead of cancelling the other
                            // restore coroutines. Moshi's fromJson can also return null for a JSON
                            // null literal, and that case is skipped the same way.
                            moshi.adapter(PushNotificationsConfig::class.java).fromJson(it)
                        } catch (e: Exception) {
                            DebugLogger.e(PLUGIN_TAG, "PushNotificationsConfig restore - parse error", e)
                            null
                        }
                        // Only a successfully parsed, non-null config reaches the push manager.
                        pushNotificationsConfig?.let { config ->
                            pushNotificationsManager.initSupportedPushDestinationsAndPayloadTypes(config)
                        }
                    }
                },
            ).joinAll()
        }
    }

    /**
     * Turns the callback-based common handler into a suspending call. The coroutine stays
     * suspended until the Result reports success, error or notImplemented, or until the handler
     * refuses the call. Success resumes with true, and that value is discarded. Every failure path
     * resumes with an exception, so unlike the Karma methods this one throws to its caller.
     */
    override suspend fun initializeSdk() {
        val initCall: MethodCall = settingsStore.buildInitializeCall()
        // A continuation accepts only one resume, and a second one throws IllegalStateException,
        // so each branch below resumes exactly once.
        suspendCoroutine<Boolean> { continuation ->
            if (!commonRepository.handleMethodCall(initCall, object : MethodChannel.Result {
                    override fun notImplemented() {
                        DebugLogger.e(
                            PLUGIN_TAG,
                            "Offline - SDK Initialization error - Method not implemented: ${initCall.method}",
                        )
                        // notImplemented counts as a failure here, unlike in the Karma calls,
                        // where it is ignored.
                        continuation.resumeWithException(
                            Exception("Offline - SDK Initialization error - Method not implemented: ${initCall.method}"),
                        )
                    }

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        DebugLogger.e(
                            PLUGIN_TAG,
                            "Offline - SDK Initialization error code: $errorCode, message: $errorMessage, details: $errorDetails",
                        )
                        continuation.resumeWithException(
                            Exception(
                                "Offline - SDK Initialization error code: $errorCode, message: $errorMessage, details: $errorDetails",
                            ),
                        )
                    }

                    // The handler's result value is ignored; only the fact that it succeeded is
                    // passed on.
                    override fun success(result: Any?) {
                        DebugLogger.i(PLUGIN_TAG, "Offline - SDK Initialization successful")
                        continuation.resume(true)
                    }
                }, null, false, coroutineScope)
            ) {
                // A refused call fails the same way as an error callback, with a plain Exception,
                // so the caller sees one exception type for every failure.
                DebugLogger.e(
                    PLUGIN_TAG,
                    "Offline - SDK Initialization error - Failed to handled method: ${initCall.method}",
                )
                continuation.resumeWithException(
                    Exception("Offline - SDK Initialization error - Failed to handled method: ${initCall.method}"),
                )
            }
        }
    }

    /**
     * Sends the analytics collection call to the Karma handler and is called at the end of
     * initializeKarmaSdk. Failures are only logged: unlike the SDK init, neither a refused call
     * nor an exception is reported to FirebaseLogger.
     */
    fun initializeKarmaAnalytics() {
        try {
            val initCall: MethodCall = settingsStore.buildAnalyticsCollectionCall()
            if (!karmaRepository.onMethodCall(initCall, object : MethodChannel.Result {
                    // Empty, as in the SDK init callback, so notImplemented goes unlogged.
                    override fun notImplemented() {
                    }

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        DebugLogger.e(
                            PLUGIN_TAG,
                            "Offline - Karma Analytics Collection Initialization error code: $errorCode, message: $errorMessage, details: $errorDetails",
                        )
                    }

                    override fun success(result: Any?) {
                        DebugLogger.i(
                            PLUGIN_TAG,
                            "Offline - Karma Analytics Collection Initialization successful",
                        )
                    }
                }, false)
            ) {
                DebugLogger.e(
                    PLUGIN_TAG,
                    "Offline - Karma Analytics Collection Initialization error - Failed to handled method: ${initCall.method}",
                )
            }
        } catch (e: Exception) {
            // The exception is logged and swallowed, so initializeKarmaSdk returns normally even
            // when analytics setup throws.
            DebugLogger.e(PLUGIN_TAG, "Offline - Karma Analytics Collection Initialization Exception: $e")
        }
    }
}
