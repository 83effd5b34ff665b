/*
 * Connects a Flutter engine hosted in a foreground service to native SDK repositories and
 * data-flow managers. onAttachedToService builds seven stream handlers, records which optional
 * SDKs are enabled, and registers one method channel and seven event channels on the engine's
 * messenger. It sets the attached flag only after all of that. Each incoming method call goes to
 * every mandatory resolver and then to every enabled optional repository, and their boolean
 * answers decide whether the call is reported as not implemented. onDetachedFromService undoes the
 * attach: it clears sinks, moves supported managers to background flow, unregisters channel
 * handlers and drops them, while isAttachedToEngine reads the flag and stored engine.
 */
package app.dataflow.foreground

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import app.commands.FlutterActivityHandler
import app.commands.MethodCallHandler
import app.commands.MethodCallResolver
import app.commands.ScopedMethodCallHandler
import dependencies.SdksDependenciesRepository
import handler.ActivityResultListener
import app.settings.ActivityHolder
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.AccountPrivacyRepository
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.AntiTheftRepository
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.AntimalwareRepository
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.PelriDorRepository
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.AppLockRepository
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.CalendarProtectionRepository
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.BelbeDexRepository
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.DigitalIdentityProtectionRepository
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.ManagementRepository
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.ParentalControlRepository
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.ZenlaVexRepository
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.VpnFeatureRepository
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.FentaRelRepository
import com.lantavia.evrovio.bridge.sdkmodules.repository.commands.WebSecurityRepository
import com.lantavia.evrovio.model.dependencies.SdkDependencyType
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.MainThreadEventSink
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.ServiceCoroutineScope
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean
import org.koin.java.KoinJavaComponent

/**
 * One instance serves both roles: the service drives it through the lifecycle hooks, and
 * initMethodChannel registers it as the handler of the main method channel, so onMethodCall runs
 * on this same object.
 */
class EvrovioPlugin2: ForegroundServiceHooks, MethodChannel.MethodCallHandler {
    /**
     * The seven handler fields are created anew on every attach and set back to null on detach.
     * They are non-null only between those two calls.
     */
    private var mainEventHandler: EventsStreamHandler? = null
    private var pushNotificationsHandler: EventsStreamHandler? = null
    private var userAccountHandler: EventsStreamHandler? = null
    private var antimalwareHandler: EventsStreamHandler? = null
    private var zenlaVexHandler: EventsStreamHandler? = null
    private var vpnHandler: EventsStreamHandler? = null
    private var callbacksHandler: EventsStreamHandler? = null

    /**
     * Kept only so isAttachedToEngine can compare a caller's engine with the one this plugin was
     * attached to. It is cleared first thing on detach.
     */
    private var flutterEngine: FlutterEngine? = null

    /**
     * Channels are kept after creation so onDetachedFromService can unregister their handlers.
     * Each is null until its init method has run.
     */
    private var methodChannel: MethodChannel? = null
    private var eventsChannel: EventChannel? = null
    private var pushNotificationsChannel: EventChannel? = null
    private var userAccountChannel: EventChannel? = null
    private var antimalwareChannel: EventChannel? = null
    private var zenlaVexChannel: EventChannel? = null
    private var vpnChannel: EventChannel? = null
    private var callbacksChannel: EventChannel? = null
    private var context: Context? = null

    /**
     * Filled on each attach with one entry per SdkDependencyType except NOT_SUPPORTED. Because
     * resolveWithOptionalSdks checks for == true, a missing key counts as disabled. The map is a
     * snapshot, so a settings change only takes effect on the next attach.
     */
    private val sdkEnabledMap =  mutableMapOf<SdkDependencyType, Boolean>()

    /**
     * Koin's inject returns a lazy delegate, so each dependency here is looked up on first use
     * rather than when the plugin is constructed. Binding errors therefore appear at first access.
     */
    private val coroutineScope: ServiceCoroutineScope by KoinJavaComponent.inject(ServiceCoroutineScope::class.java)
    private val dataFlowManagers: DataFlowManager by KoinJavaComponent.inject(DataFlowManager::class.java)
    private val sdkSettings: SdksDependenciesRepository by KoinJavaComponent.inject(SdksDependenciesRepository::class.java)

    private val accountPrivacyRepository: AccountPrivacyRepository by KoinJavaComponent.inject(AccountPrivacyRepository::class.java)
    private val antimalwareRepository: AntimalwareRepository by KoinJavaComponent.inject(AntimalwareRepository::class.java)
    private val antiTheftRepository: AntiTheftRepository by KoinJavaComponent.inject(AntiTheftRepository::class.java)
    private val appLockRepository: AppLockRepository by KoinJavaComponent.inject(AppLockRepository::class.java)
    private val gatewayResolver: ScopedMethodCallHandler by KoinJavaComponent.inject(ScopedMethodCallHandler::class.java)
    private val pushNotificationsResolver: FlutterActivityHandler by KoinJavaComponent.inject(FlutterActivityHandler::class.java)
    private val userAccountResolver: MethodCallHandler by KoinJavaComponent.inject(MethodCallHandler::class.java)
    private val webResolver: MethodCallResolver by KoinJavaComponent.inject(MethodCallResolver::class.java)
    /**
     * Collects every ActivityResultListener bound in Koin on first use. The list is then fixed for
     * the life of this plugin.
     */
    private val helperHandlers: List<ActivityResultListener> by lazy { KoinJavaComponent.getKoin().getAll<ActivityResultListener>() }

    // Optional SDKs (can be disabled via settings)
    private val parentalControlRepository: ParentalControlRepository by KoinJavaComponent.inject(ParentalControlRepository::class.java)
    private val zenlaVexRepository: ZenlaVexRepository by KoinJavaComponent.inject(ZenlaVexRepository::class.java)
    private val fentaRelRepository: FentaRelRepository by KoinJavaComponent.inject(FentaRelRepository::class.java)
    private val belbeDexRepository: BelbeDexRepository by KoinJavaComponent.inject(BelbeDexRepository::class.java)
    private val pelriDorRepository: PelriDorRepository by KoinJavaComponent.inject(PelriDorRepository::class.java)
    private val vpnFeatureRepository: VpnFeatureRepository by KoinJavaComponent.inject(VpnFeatureRepository::class.java)
    private val calendarProtectionRepository: CalendarProtectionRepository by KoinJavaComponent.inject(CalendarProtectionRepository::class.java)
    private val digitalIdentityProtectionRepository: DigitalIdentityProtectionRepository by KoinJavaComponent.inject(DigitalIdentityProtectionRepository::class.java)
    private val webSecurityRepository: WebSecurityRepository by KoinJavaComponent.inject(WebSecurityRepository::class.java)
    private val managementRepository: ManagementRepository by KoinJavaComponent.inject(ManagementRepository::class.java)

    companion object {
        // Names of the platform channels. The Dart side must open channels with the same strings.
        // SCAM_ALERT_CHANNEL carries zenlaVexHandler, and CALLBACKS_EVENTS_CHANNEL carries the
        // antimalware scan callbacks.
        private const val EVENTS_CHANNEL = "evrovio_events"
        private const val USER_ACCOUNT_CHANNEL = "evrovio_events_user_account"
        private const val PUSH_NOTIFICATIONS_CHANNEL = "evrovio_events_push_notifications"
        private const val ANTIMALWARE_CHANNEL = "evrovio_events_antimalware"
        private const val SCAM_ALERT_CHANNEL = "evrovio_events_scam_alert"
        private const val VPN_CHANNEL = "evrovio_events_vpn"
        private const val MAIN_METHOD_CHANNEL = "evrovio"
        private const val CALLBACKS_EVENTS_CHANNEL = "evrovio_callbacks_events"
    }

    /**
     * Set true only at the very end of onAttachedToService, after every channel is registered.
     * Cleared at the start of detach. The stream-handler lambdas read it to choose a branch, and
     * isAttachedToEngine reads it to answer.
     */
    private val isAttachedToService = AtomicBoolean(false)

    /**
     * Runs in a fixed order: engine and flag are cleared first, so any listener callback fired
     * during teardown sees the plugin as detached. Next come manager cleanup, handler
     * unregistration, listener reset, and finally dropping the handler references.
     */
    override fun onDetachedFromService() {
        DebugLogger.i("$PLUGIN_TAG onDetachedFromService", "onDetachedFromService")
        flutterEngine = null
        isAttachedToService.set(false)

        // The main, push-notification and user-account managers have their sinks cleared
        // unconditionally. The feature managers below are touched only when they report a
        // supported data flow.
        dataFlowManagers.mainDataFlowManager.clearEventSink()

        dataFlowManagers.pushNotificationDataFlowManager.clearEventSink()

        dataFlowManagers.userMiteNixManager.clearEventSink()

        // Each optional manager that supports a data flow is moved to its background flow. An
        // unsupported manager is left as it is.
        if(dataFlowManagers.antimalwareDataFlowManager.isSupportedDataFlow()){
            dataFlowManagers.antimalwareDataFlowManager.switchToBackgroundDataFlow()
        }

        if(dataFlowManagers.pelriDorDataFlowManager.isSupportedDataFlow()){
            dataFlowManagers.pelriDorDataFlowManager.switchToBackgroundDataFlow()
        }

        if(dataFlowManagers.zenlaVexDataFlowManager.isSupportedDataFlow()){
            dataFlowManagers.zenlaVexDataFlowManager.switchToBackgroundDataFlow()
        }

        if(dataFlowManagers.belbeDexDataFlowManager.isSupportedDataFlow()){
            dataFlowManagers.belbeDexDataFlowManager.switchToBackgroundDataFlow()
        }

        if(dataFlowManagers.vpnDataFlowManager.isSupportedDataFlow()){
            dataFlowManagers.vpnDataFlowManager.switchToBackgroundDataFlow()
        }

        // Passing null removes these handlers from the engine's messenger, so later messages on
        // these channel names no longer reach this instance.
        methodChannel?.setMethodCallHandler(null)
        eventsChannel?.setStreamHandler(null)
        pushNotificationsChannel?.setStreamHandler(null)
        userAccountChannel?.setStreamHandler(null)
        antimalwareChannel?.setStreamHandler(null)
        zenlaVexChannel?.setStreamHandler(null)
        vpnChannel?.setStreamHandler(null)
        callbacksChannel?.setStreamHandler(null)

        // resetEventListener also invokes each handler's listener lambda with null. That hands a
        // null sink to the managers once more, taking the not-attached log branch because the flag
        // is already false.
        mainEventHandler?.resetEventListener()
        pushNotificationsHandler?.resetEventListener()
        userAccountHandler?.resetEventListener()
        antimalwareHandler?.resetEventListener()
        zenlaVexHandler?.resetEventListener()
        vpnHandler?.resetEventListener()
        callbacksHandler?.resetEventListener()

        mainEventHandler = null
        pushNotificationsHandler = null
        userAccountHandler = null
        antimalwareHandler = null
        zenlaVexHandler = null
        vpnHandler = null
        callbacksHandler = null
        DebugLogger.i("$PLUGIN_TAG onDetachedFromService", "onDetachedFromService - DONE")
    }

    /**
     * Cancels the shared scope that is also passed to pushNotificationsResolver, gatewayResolver
     * and antimalwareRepository. Work those resolvers launched in it is cancelled too.
     */
    override fun cancelCoroutines() {
        coroutineScope.cancel()
    }

    /**
     * Activity results go only to pushNotificationsResolver. The helperHandlers are not notified
     * from here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        DebugLogger.i("$PLUGIN_TAG Service onActivityResult", "Service requestCode $requestCode, resultCode $resultCode, data $data")
        pushNotificationsResolver.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Order matters. The handler fields must exist before the init methods run, because
     * setStreamHandler takes each field's current value and would otherwise register null. The SDK
     * map is filled before the method channel opens, and the attached flag is set last.
     */
    override fun onAttachedToService(context: Context, flutterEngine: FlutterEngine) {
        DebugLogger.i("$PLUGIN_TAG onAttachedToService", "onAttachedToService")
        this.context = context
        this.flutterEngine = flutterEngine

        // The lambda gets either a MainThreadEventSink wrapper or null. It hands that to the
        // manager whatever the attached state is; the if only chooses which message is logged.
        mainEventHandler = EventsStreamHandler { eventSink ->
            DebugLogger.i(PLUGIN_TAG, "MainDataFlowManager - with eventSink: $eventSink")
            dataFlowManagers.mainDataFlowManager.setEventSink(eventSink)
            if(isAttachedToService.get() && eventSink != null) {
                DebugLogger.i(PLUGIN_TAG, "MainDataFlowManager - isAttachedToService: $isAttachedToService with eventSink: $eventSink")
            } else {
                DebugLogger.i(PLUGIN_TAG, "MainDataFlowManager - isAttachedToService: $isAttachedToService")
            }
        }

        // Same pattern as the main handler, but for the push-notification manager and channel.
        pushNotificationsHandler = EventsStreamHandler { eventSink ->
            DebugLogger.i(PLUGIN_TAG, "PushNotificationsDataFlowManager - with eventSink: $eventSink")
            dataFlowManagers.pushNotificationDataFlowManager.setEventSink(eventSink)
            if (isAttachedToService.get() && eventSink != null) {
                DebugLogger.i(PLUGIN_TAG, "PushNotificationsDataFlowManager - isAttachedToService: $isAttachedToService with eventSink: $eventSink")
            } else {
                DebugLogger.i(PLUGIN_TAG, "PushNotificationsDataFlowManager - isAttachedToService: $isAttachedToService")
            }
        }

        // Feeds the user-account channel's sink to userMiteNixManager. The attached check again
        // only affects logging.
        userAccountHandler = EventsStreamHandler { eventSink ->
            DebugLogger.i(PLUGIN_TAG, "UserMiteNixManager - with eventSink: $eventSink")
            dataFlowManagers.userMiteNixManager.setEventSink(eventSink)
            if(isAttachedToService.get() && eventSink != null) {
                DebugLogger.i(PLUGIN_TAG, "UserMiteNixManager - isAttachedToService: $isAttachedToService with eventSink: $eventSink")
            } else {
                DebugLogger.i(PLUGIN_TAG, "UserMiteNixManager - isAttachedToService: $isAttachedToService")
            }
        }

        // A single channel feeds two managers. The sink from ANTIMALWARE_CHANNEL goes to the
        // antimalware and pelriDor managers, each only if it reports a supported data flow. A null
        // sink on cancel reaches both the same way.
        antimalwareHandler = EventsStreamHandler { eventSink ->
            DebugLogger.i(PLUGIN_TAG, "antimalware / pelriDor DataFlowManager - with eventSink: $eventSink")
            if(dataFlowManagers.antimalwareDataFlowManager.isSupportedDataFlow()) {
                dataFlowManagers.antimalwareDataFlowManager.setForegroundEventsCommunicationParams(eventSink)
            }

            if(dataFlowManagers.pelriDorDataFlowManager.isSupportedDataFlow()) {
                dataFlowManagers.pelriDorDataFlowManager.setForegroundEventsCommunicationParams(eventSink)
            }

            if(isAttachedToService.get() && eventSink != null) {
                if(dataFlowManagers.antimalwareDataFlowManager.isSupportedDataFlow()) {
                    DebugLogger.i(PLUGIN_TAG, "AntimalwareDataFlowManager - isAttachedToService: $isAttachedToService with eventSink: $eventSink")
                }
                if (dataFlowManagers.pelriDorDataFlowManager.isSupportedDataFlow()) {
                    DebugLogger.i(PLUGIN_TAG, "PelriDorDataFlowManager - isAttachedToService: $isAttachedToService with eventSink: $eventSink")
                }
            } else {
                DebugLogger.i(PLUGIN_TAG, "antimalware / pelriDor DataFlowManager - isAttachedToService: $isAttachedToService")
            }
        }

        // SCAM_ALERT_CHANNEL's sink is shared by the zenlaVex and belbeDex managers, each gated on
        // its own isSupportedDataFlow check.
        zenlaVexHandler = EventsStreamHandler { eventSink ->
            DebugLogger.i(PLUGIN_TAG, "zenlaVex / belbeDex DataFlowManager - with eventSink: $eventSink")

            if(dataFlowManagers.zenlaVexDataFlowManager.isSupportedDataFlow()) {
                dataFlowManagers.zenlaVexDataFlowManager.setForegroundEventsCommunicationParams(eventSink)
            }

            if(dataFlowManagers.belbeDexDataFlowManager.isSupportedDataFlow()) {
                dataFlowManagers.belbeDexDataFlowManager.setForegroundEventsCommunicationParams(eventSink)
            }

            if(isAttachedToService.get() && eventSink != null) {
                if(dataFlowManagers.zenlaVexDataFlowManager.isSupportedDataFlow()) {
                    DebugLogger.i(PLUGIN_TAG, "ZenlaVexDataFlowManager - isAttachedToService: $isAttachedToService with eventSink: $eventSink")
                }
                if(dataFlowManagers.belbeDexDataFlowManager.isSupportedDataFlow()) {
                    DebugLogger.i(PLUGIN_TAG, "BelbeDexDataFlowManager - isAttachedToService: $isAttachedToService with eventSink: $eventSink")
                }
            } else {
                DebugLogger.i(PLUGIN_TAG, "zenlaVex / belbeDex DataFlowManager - isAttachedToService: $isAttachedToService")
            }
        }

        // Unlike the other handlers, the whole body, logging included, is skipped when the VPN
        // manager does not support a data flow.
        vpnHandler = EventsStreamHandler { eventSink ->
            DebugLogger.i(PLUGIN_TAG, "VpnDataFlowManager - with eventSink: $eventSink")
            if(dataFlowManagers.vpnDataFlowManager.isSupportedDataFlow()) {
                dataFlowManagers.vpnDataFlowManager.setForegroundEventsCommunicationParams(eventSink)
                if(isAttachedToService.get() && eventSink != null) {
                    DebugLogger.i(PLUGIN_TAG, "VpnDataFlowManager - isAttachedToService: $isAttachedToService with eventSink: $eventSink")
                } else {
                    DebugLogger.i(PLUGIN_TAG, "VpnDataFlowManager - isAttachedToService: $isAttachedToService")
                }
            }
        }

        // Forwards the scan callbacks stream to the antimalware data flow
        callbacksHandler = EventsStreamHandler { eventSink ->
            DebugLogger.i(PLUGIN_TAG, "callbacksEventsStreamHandler - with eventSink: $eventSink")
            // The scan sink is always handed over when antimalware is supported. Only a non-null
            // sink while attached also switches the manager to its scan foreground flow. A cancel
            // passes null without switching back; the background switch happens only in
            // onDetachedFromService.
            if(dataFlowManagers.antimalwareDataFlowManager.isSupportedDataFlow()){
                dataFlowManagers.antimalwareDataFlowManager.setForegroundScanEventSinkCommunicationParams(eventSink)
                if(isAttachedToService.get() && eventSink != null){
                    DebugLogger.i(PLUGIN_TAG, "AntimalwareDataFlowManager - SCAN - isAttachedToService: $isAttachedToService with eventSink: $eventSink")
                    dataFlowManagers.antimalwareDataFlowManager.switchToScanForegroundDataFlow()
                }
                else {
                    DebugLogger.i(PLUGIN_TAG, "callbacksEventsStreamHandler - isAttachedToService: $isAttachedToService")
                }
            }
        }

        // Reads each type's enabled state once per attach. NOT_SUPPORTED gets no entry, and its
        // branch in resolveWithOptionalSdks does nothing anyway.
        SdkDependencyType.entries.forEach {
            if (it != SdkDependencyType.NOT_SUPPORTED) {
                sdkEnabledMap[it] = sdkSettings.isSdkEnabled(it)
            }
        }

        // Registers the method channel first, then the six feature event channels, then the scan
        // callbacks channel. The callbacks channel has its own init method but follows the same
        // pattern.
        initMethodChannel(flutterEngine)
        initAutomatedSdkEventsChannel(flutterEngine)
        initCallbacksEventsChannel(flutterEngine)

        isAttachedToService.set(true)
        DebugLogger.i("$PLUGIN_TAG onAttachedToService", "onAttachedToService - DONE")
    }

    /**
     * Returns true only while attached and when the given engine equals the stored one. After
     * detach the flag is false and the stored engine is null, so every engine gets false.
     */
    override fun isAttachedToEngine(flutterEngine: FlutterEngine): Boolean {
        return  isAttachedToService.get() && flutterEngine == this.flutterEngine
    }

    /**
     * Every mandatory resolver is invoked for every call; a true answer from one does not stop the
     * rest. The list keeps their answers in order: push notifications, web, gateway, user account,
     * then each helper. Helpers are consulted only when the current activity is a
     * ComponentActivity, so the list holds at least four entries.
     */
    private fun resolveWithMandatorySdks(call: MethodCall, result: MethodChannel.Result): List<Boolean> {
        DebugLogger.i("$PLUGIN_TAG resolveWithMandatorySdks", "resolveWithMandatorySdks")
        val resolvers = mutableListOf<Boolean>()

        // currentActivity may be null here; it is passed through as is, together with the shared
        // scope.
        resolvers.add(pushNotificationsResolver.handleMethodCall(call, result,
            ActivityHolder.currentActivity,
            externalScope = coroutineScope))

        resolvers.add(webResolver.resolveMethodCall(call, result))
        resolvers.add(gatewayResolver.resolveMethodCall(call, result, coroutineScope))

        resolvers.add(userAccountResolver.onMethodCall(call, result))

        // The helper handlers need the app's activity; they answer on this channel and call Dart
        // back on it.
        (ActivityHolder.currentActivity as? ComponentActivity)?.let { activity ->
            helperHandlers.forEach { resolvers.add(it.handleMethodCall(call, result, activity, methodChannel)) }
        }

        return resolvers
    }


    /**
     * Walks every enum entry and asks the matching repository only when the snapshot map holds
     * true for it. Disabled types and NOT_SUPPORTED add nothing. For example, with only
     * APP_LOCK_SDK and VPN_SDK enabled the list has two entries. Kotlin requires a when on an enum
     * subject to cover every entry, so a new type needs a branch here.
     */
    private fun resolveWithOptionalSdks(call: MethodCall, result: MethodChannel.Result): List<Boolean> {
        DebugLogger.i("$PLUGIN_TAG resolveWithOptionalSdks", "resolveWithOptionalSdks")
        val resolvers = mutableListOf<Boolean>()

        SdkDependencyType.entries.forEach { type ->
            when (type) {
                // Anti-theft, DNS web protection, parental control and VPN are the optional
                // repositories that also receive the current activity, which may be null.
                SdkDependencyType.ANTITHEFT_SDK -> {
                    if (sdkEnabledMap[type] == true) {
                        val isResolved = antiTheftRepository.resolveMethodCall(call, result,
                            ActivityHolder.currentActivity)
                        resolvers.add(isResolved)
                    }
                }
                SdkDependencyType.APP_LOCK_SDK -> {
                    if (sdkEnabledMap[type] == true) {
                        val isResolved = appLockRepository.resolveMethodCall(call, result)
                        resolvers.add(isResolved)
                    }
                }
                // WEB_PROTECTION_DNS_SDK is served by fentaRelRepository.
                SdkDependencyType.WEB_PROTECTION_DNS_SDK -> {
                    if (sdkEnabledMap[type] == true) {
                        val isResolved = fentaRelRepository.resolveMethodCall(call, result,
                            ActivityHolder.currentActivity)
                        resolvers.add(isResolved)
                    }
                }
                // PCAAS is served by parentalControlRepository.
                SdkDependencyType.PCAAS -> {
                    if (sdkEnabledMap[type] == true) {
                        val isResolved = parentalControlRepository.resolveMethodCall(call, result,
                            ActivityHolder.currentActivity)
                        resolvers.add(isResolved)
                    }
                }
                SdkDependencyType.ACCOUNT_PRIVACY_SDK -> {
                    if (sdkEnabledMap[type] == true) {
                        val isResolved = accountPrivacyRepository.resolveMethodCall(call, result)
                        resolvers.add(isResolved)
                    }
                }
                // SCAM_ALERT_SDK is served by zenlaVexRepository, matching the scam-alert event
                // channel.
                SdkDependencyType.SCAM_ALERT_SDK -> {
                    if (sdkEnabledMap[type] == true) {
                        val isResolved = zenlaVexRepository.resolveMethodCall(call, result)
                        resolvers.add(isResolved)
                    }
                }
                // The antimalware repository is the only optional one that is given the shared
                // coroutine scope.
                SdkDependencyType.SCAN_SDK_ML_EVROVIO_RELEASE -> {
                    if (sdkEnabledMap[type] == true) {
                        val isResolved = antimalwareRepository.resolveMethodCall(call, result, coroutineScope)
                        resolvers.add(isResolved)
                    }
                }
                // APP_ANOMALY_SDK is served by pelriDorRepository, whose manager shares the
                // antimalware event channel.
                SdkDependencyType.APP_ANOMALY_SDK -> {
                    if (sdkEnabledMap[type] == true) {
                        val isResolved = pelriDorRepository.resolveMethodCall(call, result)
                        resolvers.add(isResolved)
                    }
                }

                // CHAT_PROTECTION_SDK is served by belbeDexRepository, whose manager shares the
                // scam-alert event channel.
                SdkDependencyType.CHAT_PROTECTION_SDK -> {
                    if (sdkEnabledMap[type] == true) {
                        val isResolved = belbeDexRepository.resolveMethodCall(call, result)
                        resolvers.add(isResolved)
                    }
                }

                SdkDependencyType.VPN_SDK -> {
                    if (sdkEnabledMap[type] == true) {
                        val isResolved = vpnFeatureRepository.resolveMethodCall(call, result,
                            ActivityHolder.currentActivity)
                        resolvers.add(isResolved)
                    }
                }

                SdkDependencyType.CALENDAR_PROTECTION_SDK -> {
                    if (sdkEnabledMap[type] == true) {
                        val isResolved = calendarProtectionRepository.resolveMethodCall(call, result)
                        resolvers.add(isResolved)
                    }
                }

                SdkDependencyType.DIGITAL_IDENTITY_PROTECTION_SDK -> {
                    if (sdkEnabledMap[type] == true) {
                        val isResolved =
                            digitalIdentityProtectionRepository.resolveMethodCall(call, result)
                        resolvers.add(isResolved)
                    }
                }

                SdkDependencyType.WEB_SECURITY_SDK_EVROVIO_RELEASE -> {
                    if (sdkEnabledMap[type] == true) {
                        val isResolved = webSecurityRepository.resolveMethodCall(call, result)
                        resolvers.add(isResolved)
                    }
                }

                SdkDependencyType.MANAGEMENT_SDK -> {
                    if (sdkEnabledMap[type] == true) {
                        val isResolved = managementRepository.resolveMethodCall(call, result)
                        resolvers.add(isResolved)
                    }
                }
                // No repository is bound to NOT_SUPPORTED, and the attach step never gives it a
                // map entry.
                SdkDependencyType.NOT_SUPPORTED -> {
                    // Do nothing
                }
            }
        }

        return resolvers
    }

    /**
     * Collects the mandatory answers, then the optional ones, into one list. Since the mandatory
     * step always adds four entries, the list is never empty. If any entry is true the call counts
     * as handled and only a log line follows. If all are false, notImplemented is sent to Dart.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        DebugLogger.i("$PLUGIN_TAG onMethodCall", "onMethodCall: ${call.method}")
        val resolvers = mutableListOf<Boolean>()

        resolvers.addAll(resolveWithMandatorySdks(call, result))
        resolvers.addAll(resolveWithOptionalSdks(call, result))

        // If none of the resolvers handled the call, report it as not implemented
        if (resolvers.any { it }) {
            DebugLogger.i("$PLUGIN_TAG onMethodCall", "Resolved method: ${call.method}")
        } else {
            result.notImplemented()
            DebugLogger.e("$PLUGIN_TAG onMethodCall", "Unsupported method: ${call.method}")
        }
    }


    /**
     * Creates six event channels on the same messenger and binds each to the handler field built
     * during attach. Apart from the callbacks channel set up separately, these are all the feature
     * streams Dart can listen to.
     */
    private fun initAutomatedSdkEventsChannel(flutterEngine: FlutterEngine) {
        DebugLogger.i("$PLUGIN_TAG initAutomatedSdkEventsChannel", "initAutomatedSdkEventsChannel")
        eventsChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, EVENTS_CHANNEL).apply {
            setStreamHandler(mainEventHandler)
        }
        userAccountChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, USER_ACCOUNT_CHANNEL).apply {
            setStreamHandler(userAccountHandler)
        }
        pushNotificationsChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, PUSH_NOTIFICATIONS_CHANNEL).apply {
            setStreamHandler(pushNotificationsHandler)
        }
        antimalwareChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, ANTIMALWARE_CHANNEL).apply {
            setStreamHandler(antimalwareHandler)
        }
        zenlaVexChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, SCAM_ALERT_CHANNEL).apply {
            setStreamHandler(zenlaVexHandler)
        }
        vpnChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger,
            VPN_CHANNEL
        ).apply {
            setStreamHandler(vpnHandler)
        }
    }

    /**
     * Does nothing unless the antimalware manager reports a supported data flow.
     */
    override fun resetAllAntimalwareSharedPrefs() {
        if(dataFlowManagers.antimalwareDataFlowManager.isSupportedDataFlow()) {
            dataFlowManagers.antimalwareDataFlowManager.resetAllAntimalwareSharedPrefs()
        }
    }

    /**
     * Kept separate from the other event channels but called right after them during attach. Its
     * handler forwards scan callbacks to the antimalware manager.
     */
    private fun initCallbacksEventsChannel(flutterEngine: FlutterEngine) {
        DebugLogger.i("$PLUGIN_TAG initCallbacksEventsChannel", "initCallbacksEventsChannel")
        callbacksChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger,
            CALLBACKS_EVENTS_CHANNEL
        ).apply {
            setStreamHandler(callbacksHandler)
        }
    }

    /**
     * Registers this plugin itself as the handler, so every call on the main channel enters
     * onMethodCall.
     */
    private fun initMethodChannel(flutterEngine: FlutterEngine) {
        DebugLogger.i("$PLUGIN_TAG initMethodChannel", "initMethodChannel")
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, MAIN_METHOD_CHANNEL).apply {
            setMethodCallHandler(this@EvrovioPlugin2)
        }
    }

    /**
     * Adapts Flutter's stream callbacks to a single listener lambda. onListen wraps the sink and
     * forwards it, and onCancel or a detach forwards null. The lambda is where each handler ties
     * its channel to specific data-flow managers.
     */
    inner class EventsStreamHandler(
        private val externalListener: ((EventChannel.EventSink?) -> Unit)?
    ) : EventChannel.StreamHandler {
        /**
         * Holds the current wrapper between onListen and the next cancel or reset, and is null
         * otherwise.
         */
        private var eventSink: MainThreadEventSink? = null

        /**
         * Called both from onCancel and from onDetachedFromService. A stream that was cancelled
         * before detach therefore delivers null to its listener twice.
         */
        fun resetEventListener() {
            DebugLogger.i("$PLUGIN_TAG EventsStreamHandler", "resetEventListener: $eventSink")
            this.eventSink = null
            externalListener?.invoke(null)
        }

        /**
         * A null sink from Flutter is forwarded as null without wrapping. Otherwise each listen
         * creates a fresh MainThreadEventSink that replaces the previous one.
         */
        fun setEventListener(eventsSink: EventChannel.EventSink?) {
            DebugLogger.i(PLUGIN_TAG + " EventsStreamHandler", "setEventListener: " + eventsSink);
            val sink = eventsSink?.let { MainThreadEventSink(it) }
            eventSink = sink
            externalListener?.invoke(sink)
        }

        /**
         * Flutter calls this when Dart starts listening on the channel.
         */
        override fun onListen(arguments: Any?, eventsSink: EventChannel.EventSink?) {
            DebugLogger.i(PLUGIN_TAG + " EventsStreamHandler", "onListen: " + eventsSink);
            setEventListener(eventsSink)
        }

        /**
         * Flutter calls this when Dart stops listening. The arguments are only logged.
         */
        override fun onCancel(arguments: Any?) {
            DebugLogger.i(PLUGIN_TAG + " EventsStreamHandler", "onCancel: " + arguments);
            resetEventListener()
        }
    }

}
