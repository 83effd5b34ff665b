/*
 * Runs the app's background SDK as an Android service driven by start intents: an app start binds
 * it to a Flutter engine cached under a fixed ID, while a redelivered or engine-less start is
 * handled as a boot start that replays a stored start intent on an IO coroutine. Both paths build
 * a fresh Koin graph, fill the collaborator fields from it, and call initService to go foreground
 * and register the push and scheduled receivers. They then tell Dart over the
 * "evrovio_service_online_state_sync" channel that engine communication is ready. Three atomic
 * flags, shared by every handler, track finished init, running init and foreground state.
 * onDestroy unregisters the receivers, stops Koin and clears the flags, so a later start
 * initializes from scratch.
 */
package com.lantavia.evrovio.background_service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.lantavia.evrovio.datasource.services.receivers.EvrovioPushNotificationsReceiver
import com.lantavia.evrovio.datasource.services.receivers.EvrovioScheduledNotificationsReceiver
import com.lantavia.evrovio.di.*
import com.lantavia.evrovio.framework.EvrovioNotificationsManager
import com.lantavia.evrovio.framework.EvrovioPushNotificationsManager
import com.lantavia.evrovio.framework.EvrovioScheduledNotificationsManager
import com.lantavia.evrovio.model.method.commands.EngineCommStateSyncMethods
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.FirebaseLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.ServiceCoroutineScope
import app.engagement.schedule.EngagementAlarmScheduler
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel
import app.keepalive.KeepAliveService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.dataflow.foreground.ForegroundServiceHooks
import notifications2.ProductNotifications
import offline.BootInitializer
import org.koin.android.ext.koin.androidContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.core.error.KoinApplicationAlreadyStartedException
import app.settings.ActivityHolder
import app.settings.SettingsStore
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Declared open, and its foreground helper is protected, so a subclass can reuse it. Every
 * collaborator field below starts null and is set only by injectDependencies, so before that each
 * ?. call on them does nothing.
 */
open class EvrovioSdkBackgroundService : Service(), KoinComponent {

    private var keepAliveManager: KeepAliveService? = null
    private var appUpdateHandler: ProductNotifications? = null
    private var serviceScope: ServiceCoroutineScope? = null
    /**
     * Set only when an app start finds a cached engine; sendServiceEngineCommReadyForInit does
     * nothing while this is null, and the cached-engine destroy listener clears it again.
     */
    private var onlineStateSyncChannel: MethodChannel? = null
    /**
     * Last intent that carried the app start action; initServiceEngineComm replays it to save
     * receiver config and refresh the notification, and it stays null after boot-only starts.
     */
    private var lastAppServiceStartIntent: Intent? = null

    private var offlineEngagementHandler: EngagementAlarmScheduler? = null
    private var scheduledNotificationsManager: EvrovioScheduledNotificationsManager? = null
    private var scheduledNotificationsReceiver: EvrovioScheduledNotificationsReceiver? = null

    private var sdkLifecycleManager: ForegroundServiceHooks? = null
    private var bootInitializer: BootInitializer? = null
    private var settingsStore: SettingsStore? = null
    private var notificationsManager: EvrovioNotificationsManager? = null
    private var pushNotificationsManager: EvrovioPushNotificationsManager? = null
    private var pushNotificationsReceiver: EvrovioPushNotificationsReceiver? = null

    private var flutterEngine: FlutterEngine? = null
    /**
     * One listener of each kind is kept so that a re-attach can remove the previous one before
     * adding a new one, leaving at most one of each on an engine.
     */
    private var cachedEngineDestroyListener: FlutterEngine.EngineLifecycleListener? = null
    private var resumeEngineDestroyListener: FlutterEngine.EngineLifecycleListener? = null

    /**
     * isServiceInitialized is set inside initService, isInitInProgress is claimed with getAndSet
     * to admit one init at a time, and isForegroundStarted mirrors startForeground and
     * stopForeground calls.
     */
    private var isServiceInitialized = AtomicBoolean(false)
    private var isInitInProgress = AtomicBoolean(false)
    private var isForegroundStarted = AtomicBoolean(false)

    /**
     * Adapts a lambda to FlutterEngine.EngineLifecycleListener; only onEngineWillDestroy runs the
     * callback, and onPreEngineRestart does nothing.
     */
    private class EngineWillDestroyListener(val callback: () -> Unit) :
        FlutterEngine.EngineLifecycleListener {
        override fun onEngineWillDestroy() {
            DebugLogger.d("FELListener", "onEngineWillDestroy")
            callback.invoke()
        }

        override fun onPreEngineRestart() {

        }

        companion object {

        }
    }

    /**
     * Returning null means the service cannot be bound and is driven only through the intents
     * handled in onStartCommand.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val appAction = intent?.action
        DebugLogger.d(PLUGIN_TAG, "onStartCommand - for action: $appAction")
        // flags is a bit set, so for example flags 1 (START_FLAG_REDELIVERY) yields true and flags
        // 0 yields false.
        val isIntentRedelivered = flags and START_FLAG_REDELIVERY != 0
        // True only when an app start action is turned into a boot start below; it is read only by
        // the keep-alive ping on the boot path.
        var isFromUserOrOsServiceRestart = false
        // Uses the same cache ID as attachCachedFlutterEngine, so this predicts whether an app
        // start could bind to an engine.
        val hasActiveEngine =
            FlutterEngineCache.getInstance()
                .get("evrovio_background_isolate_flutter_engine") != null
        DebugLogger.d(
            PLUGIN_TAG,
            "onStartCommand - isIntentRedelivered: $isIntentRedelivered and hasActiveEngine: $hasActiveEngine"
        )
        // A redelivered app start, or one without a cached engine, is handled as a boot start in offline mode
        var action = if ((isIntentRedelivered || !hasActiveEngine) && intent != null &&
            appAction == "ACTION_START_EVROVIO_SERVICE"
        ) {
            DebugLogger.d(
                PLUGIN_TAG,
                "onStartCommand - Intent Redelivered with App start intent action, overwrite with Boot action for offline mode init"
            )
            isFromUserOrOsServiceRestart = true
            "ACTION_START_EVROVIO_SERVICE_ON_BOOT_COMPLETED"
        } else {
            appAction
        }

        // A null intent or an empty action changes no state but still asks the system to
        // redeliver.
        if (intent == null || action.isNullOrEmpty()) {
            DebugLogger.d(PLUGIN_TAG, "onStartCommand - With invalid action")
            return START_REDELIVER_INTENT
        }
        when (action) {
            "ACTION_START_EVROVIO_SERVICE" -> {
                // Done before the init check, so both a first and a repeat app start rebind the
                // channel to whatever engine is cached now.
                initServiceOnlineStateSyncMethodChannel(intent)
                if (!isServiceInitialized.get()) {
                    // getAndSet returns the old value, so only the first caller sees false and
                    // runs init; a start arriving meanwhile reaches the else branch and is only
                    // logged.
                    if (!isInitInProgress.getAndSet(true)) {
                        DebugLogger.d(PLUGIN_TAG, "onStartCommand - Service init from app PROGRESS - START")
                        try {
                            // Throws if a Koin application is already running; the catch below
                            // then stops the service.
                            injectDependencies()
                            settingsStore?.setActivityClass(ActivityHolder.currentActivityClass)
                            settingsStore?.saveReceiverConfigFromIntent(intent)
                            initService(intent, isStartedByApp = true)
                            // Cleared only after initService returned; isServiceInitialized is
                            // already true here, so later app starts take the repeat branch.
                            isInitInProgress.set(false)

                            // Does nothing when no cached engine was found, since the channel is
                            // then null.
                            sendServiceEngineCommReadyForInit()
                            tryHandleOfflineEngagementNotificationsReschedule()
                            DebugLogger.d(PLUGIN_TAG, "onStartCommand - Service init from app PROGRESS - END")
                        } catch (e: Exception) {
                            FirebaseLogger.trackNonFatal(e)
                            FirebaseLogger.log("ACTION_START_EVROVIO_SERVICE error on init ${e.message}")
                            isInitInProgress.set(false)
                            DebugLogger.e(PLUGIN_TAG,
                                "onStartCommand - STOP SERVICE - Failed to init background service for app action: $action, error: $e")
                            // Leaves foreground and calls stopSelf; the resulting onDestroy stops
                            // Koin and resets all three flags.
                            stopService()
                        }
                    } else {
                        FirebaseLogger.log("ACTION_START_EVROVIO_SERVICE called when service init is already in progress")
                    }
                } else {
                    // A repeat app start does not re-init; it only re-sends readiness, which also
                    // replays lastAppServiceStartIntent through initServiceEngineComm.
                    sendServiceEngineCommReadyForInit()
                }
            }
            "ACTION_STOP_EVROVIO_SERVICE" -> {
                stopService()
            }
            "ACTION_START_EVROVIO_SERVICE_ON_BOOT_COMPLETED" -> {
                if (!isServiceInitialized.get()) {
                    if (!isInitInProgress.getAndSet(true)) {
                        DebugLogger.d(PLUGIN_TAG, "onStartCommand - Service init from boot PROGRESS - START")
                        try {
                            injectDependencies()
                            // The stored start intent is taken and then cleared before init
                            // begins; init below works from this local copy.
                            val lastServiceStartIntent = bootInitializer?.getLastServiceStartIntent()
                            bootInitializer?.clearLastServiceStartIntent()

                            if (lastServiceStartIntent != null) {
                                // Runs on IO, so onStartCommand returns at once while
                                // isInitInProgress stays true until this coroutine ends, turning
                                // away other starts meanwhile.
                                serviceScope?.launch(Dispatchers.IO) {
                                    try {
                                        // Order matters: offline mode is prepared before
                                        // initService and started only after it, and initService
                                        // gets the stored intent with isStartedByApp false, so it
                                        // detaches from any engine.
                                        bootInitializer?.prepareOfflineMode()
                                        initService(lastServiceStartIntent, isStartedByApp = false)
                                        bootInitializer?.startOfflineMode()
                                        bootInitializer?.prepareOfflineEngagement(applicationContext)

                                        isInitInProgress.set(false)

                                        FirebaseLogger.log("ACTION_START_EVROVIO_SERVICE_ON_BOOT_COMPLETED onServiceEngineCommReadyForInit")
                                        // MethodChannel calls must run on the main thread, hence
                                        // the switch away from IO just for this call.
                                        withContext(Dispatchers.Main) {
                                            sendServiceEngineCommReadyForInit()
                                        }
                                        // Passes the boot intent, not the stored one, so
                                        // ROOT_SYSTEM_ACTION is read from the intent this start
                                        // received; true also enables the engagement and Dip
                                        // notices.
                                        handleAppUpdateNotifications(intent, applicationContext, true)
                                        tryHandleOfflineEngagementNotificationsReschedule()

                                        tryCallKeepAlivePingAndRescheduleOnServiceRestore(
                                            isFromUserOrOsServiceRestart
                                        )

                                        DebugLogger.d(PLUGIN_TAG, "onStartCommand - Service init from boot PROGRESS - END")
                                    } catch (e: Exception) {
                                        FirebaseLogger.trackNonFatal(e)
                                        FirebaseLogger.log("ACTION_START_EVROVIO_SERVICE_ON_BOOT_COMPLETED error on init with last service intent ${e.message}")
                                        isInitInProgress.set(false)
                                        DebugLogger.e(PLUGIN_TAG,
                                            "onStartCommand - STOP SERVICE - Failed to init background service for boot action: $action, error: $e")
                                        stopService()
                                    }
                                }
                            } else {
                                // With no stored intent there is nothing to restore: the flag is
                                // released, only the app-update notices run with isServiceRunning
                                // false, and finally stops the service whatever happens.
                                isInitInProgress.set(false)
                                DebugLogger.w(PLUGIN_TAG,
                                    "onStartCommand - Unknown Last Service Start Intent Params - STOP SERVICE")
                                FirebaseLogger.log("ACTION_START_EVROVIO_SERVICE_ON_BOOT_COMPLETED called without lastServiceStartIntent")
                                try {
                                    handleAppUpdateNotifications(intent, applicationContext)
                                } catch (e: Exception) {
                                    DebugLogger.e(PLUGIN_TAG,
                                        "onStartCommand - STOP SERVICE - Failed to handle notification on app update with error: $e")
                                } finally {
                                    stopService()
                                }
                            }
                        } catch (e: Exception) {
                            FirebaseLogger.trackNonFatal(e)
                            FirebaseLogger.log("ACTION_START_EVROVIO_SERVICE_ON_BOOT_COMPLETED error on init ${e.message}")
                            isInitInProgress.set(false)
                            DebugLogger.e(PLUGIN_TAG,
                                "onStartCommand - STOP SERVICE - Failed to init background service for boot action: $action, error: $e")
                            stopService()
                        }
                    } else {
                        FirebaseLogger.log("ACTION_START_EVROVIO_SERVICE_ON_BOOT_COMPLETED called when service init is already in progress")
                    }
                } else {
                    // A boot start while already initialized changes nothing and only re-sends
                    // readiness.
                    FirebaseLogger.log("ACTION_START_EVROVIO_SERVICE_ON_BOOT_COMPLETED onServiceEngineCommReadyForInit service already running")
                    sendServiceEngineCommReadyForInit()
                }
            }
            "ACTION_ACTIVITY_RESULT_EVROVIO_SERVICE" -> {
                // Missing extras give -1 for both codes; the whole extras bundle is forwarded, and
                // the call is dropped if dependencies were never injected.
                val requestCode = intent.getIntExtra("requestCode", -1)
                val resultCode = intent.getIntExtra("resultCode", -1)
                val activityResultData = intent.extras
                sdkLifecycleManager?.onActivityResult(
                    requestCode = requestCode,
                    resultCode = resultCode,
                    data = activityResultData
                )
            }
            "ACTION_DETACH_EVROVIO_SERVICE_FROM_FOREGROUND" -> {
                // Only leaves foreground and removes the notification; the service itself keeps
                // running.
                detachFromForeground()
            }
            else -> {
                DebugLogger.d(PLUGIN_TAG, "onStartCommand - Unknown action: $action")
            }
        }
        // START_REDELIVER_INTENT makes the system redeliver the last intent after a restart, which
        // is what sets START_FLAG_REDELIVERY checked at the top.
        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        DebugLogger.d(PLUGIN_TAG, "onDestroy - service")
        // Collaborators are torn down while Koin is still running; each call is skipped if
        // injectDependencies never ran.
        sdkLifecycleManager?.cancelCoroutines()
        sdkLifecycleManager?.onDetachedFromService()
        sdkLifecycleManager?.resetAllAntimalwareSharedPrefs()
        pushNotificationsReceiver?.unregister(applicationContext)
        scheduledNotificationsReceiver?.unregister(applicationContext)

        // Stopping Koin here is what lets the next onStartCommand call initKoin without
        // KoinApplicationAlreadyStartedException.
        stopKoin()
        DebugLogger.d(PLUGIN_TAG, "onDestroy - service Koin is stopped.")

        // Clearing the flags lets this instance run a full init again if it receives another
        // start.
        isServiceInitialized.set(false)
        isInitInProgress.set(false)
        isForegroundStarted.set(false)
        super.onDestroy()
        DebugLogger.d(PLUGIN_TAG, "onDestroy - service - DONE")
    }

    /**
     * The coroutine is launched on Default and this returns at once, so the try only covers
     * launching; a null list of scheduled notifications skips rescheduling.
     */
    private fun tryHandleOfflineEngagementNotificationsReschedule() {
        try {
            DebugLogger.d(PLUGIN_TAG,
                "tryHandleOfflineEngagementNotificationsReschedule - ATTEMPTING")
            serviceScope?.launch(Dispatchers.Default) {
                val scheduledNotifications = settingsStore?.getScheduledNotifications()
                if (scheduledNotifications != null) {
                    DebugLogger.d(PLUGIN_TAG,
                        "tryHandleOfflineEngagementNotificationsReschedule - TRIGGERED")
                    offlineEngagementHandler?.rescheduleMissedNotifications(scheduledNotifications)
                }
            }
        } catch (e: Exception) {
            DebugLogger.w(PLUGIN_TAG, "tryHandleOfflineEngagementNotificationsReschedule error: $e")
        }
    }

    /**
     * Shared by both start paths; the caller supplies the intent that carries notification and
     * receiver settings.
     */
    private fun initService(appDataIntent: Intent, isStartedByApp: Boolean) {
        DebugLogger.d(PLUGIN_TAG,
            "initService - Initialize Evrovio SDK service - isStartedByApp: $isStartedByApp")
        sdkLifecycleManager?.resetAllAntimalwareSharedPrefs()

        //On Boot Offline Mode
        if (!isStartedByApp || flutterEngine == null) {
            DebugLogger.d(PLUGIN_TAG,
                "Service not started by App Start - Init Service Controller for Offline Mode")
            ActivityHolder.currentActivity = null
            sdkLifecycleManager?.onDetachedFromService()
        }

        // May leave the service in the background if notifications are off or settings are
        // missing, yet init is still marked done right after.
        tryStartAsForegroundServiceOrUpdatePermanentNotification(appDataIntent)
        isServiceInitialized.set(true)

        // Important - Register Receivers
        if (pushNotificationsReceiver?.isRegistered() == false) {
            val pushReceiverConfig =
                pushNotificationsManager?.getPushReceiverConfig(appDataIntent)
            if (pushReceiverConfig != null) {
                pushNotificationsReceiver?.register(applicationContext,
                    pushReceiverConfig,
                    pushNotificationsManager)
            }
        }
        if (scheduledNotificationsReceiver?.isRegistered() == false) {
            scheduledNotificationsReceiver?.register(applicationContext,
                scheduledNotificationsManager)
        }
        DebugLogger.d(PLUGIN_TAG, "initService - Initialize Evrovio SDK service - DONE")
    }

    /**
     * initKoin must run first because every get below resolves from the global Koin context it
     * starts; if it throws, the fields keep their previous values.
     */
    @Throws(KoinApplicationAlreadyStartedException::class)
    private fun injectDependencies() {
        initKoin(applicationContext)
        serviceScope =
            get<ServiceCoroutineScope>()
        sdkLifecycleManager =
            get<ForegroundServiceHooks>()
        bootInitializer =
            get<BootInitializer>()
        settingsStore =
            get<SettingsStore>()
        notificationsManager =
            get<EvrovioNotificationsManager>()
        pushNotificationsManager =
            get<EvrovioPushNotificationsManager>()
        pushNotificationsReceiver =
            get<EvrovioPushNotificationsReceiver>()
        offlineEngagementHandler =
            get<EngagementAlarmScheduler>()
        scheduledNotificationsManager =
            get<EvrovioScheduledNotificationsManager>()
        scheduledNotificationsReceiver =
            get<EvrovioScheduledNotificationsReceiver>()
        keepAliveManager =
            get<KeepAliveService>()
        appUpdateHandler =
            get<ProductNotifications>()
    }

    /**
     * Forces a ping and a reschedule; any error is logged and swallowed, so it cannot reach the
     * boot catch that stops the service.
     */
    private fun tryCallKeepAlivePingAndRescheduleOnServiceRestore(isFromUserOrOsServiceRestart: Boolean) {
        try {
            DebugLogger.d(PLUGIN_TAG,
                "tryCallKeepAlivePingAndRescheduleOnServiceRestore isFromUserOrOsServiceRestart: $isFromUserOrOsServiceRestart")
            keepAliveManager?.tryStartPingWithSchedule(
                shouldForcePingCallAndRescheduleForEvents = true,
                isFromUserOrOsServiceRestart = isFromUserOrOsServiceRestart
            )

        } catch (e: Exception) {
            DebugLogger.w(PLUGIN_TAG,
                "tryCallKeepAlivePingAndRescheduleOnServiceRestore error: $e")
        }
    }

    /// *** EVROVIO SDK Service Base Implementation *** ///

    @Throws(KoinApplicationAlreadyStartedException::class)
    private fun initKoin(context: Context) {
        // Builds one list of modules: the fake bridge modules come first and the
        // internal-and-overwrite lists are appended after them, so Koin loads those later.
        DebugLogger.i(PLUGIN_TAG + " " + "initKoin", "initKoin")
        val modules = mutableListOf(
            commonMoshiModule,
            commandsServiceModule,
            trackingServiceModule,
            sdkBackgroundServiceModule,
            sdkDependenciesServiceModule,
            sdkDependenciesRepositoryModule,
            commandsRepositoryModule,
            eventHandlersModule,

            accountPrivacyFakeSdkBridgeModule,
            antiTheftFakeSdkBridgeModule,
            pelriDorFakeSdkBridgeModule,
            vpnFakeSdkBridgeModule,
            appLockFakeSdkBridgeModule,
            antimalwareFakeSdkBridgeModule,
            zenlaVexFakeSdkBridgeModule,
            parentalFakeSdkBridgeModule,
            belbeDexFakeSdkBridgeModule,
            fentaRelFakeSdkBridgeModule,
            calendarProtectionFakeSdkBridgeModule,
            digitalIdentityProtectionFakeSdkBridgeModule,
            webSecurityFakeSdkBridgeModule,
            managementFakeSdkBridgeModule
        )
        modules.apply {
            addAll(accountPrivacySdkInternalAndOverwriteKoinModules)
            addAll(antiTheftSdkInternalAndOverwriteKoinModules)
            addAll(pelriDorSdkInternalAndOverwriteKoinModules)
            addAll(appLockSdkInternalAndOverwriteKoinModules)
            addAll(calendarProtectionSdkInternalAndOverwriteKoinModules)
            addAll(belbeDexSdkInternalAndOverwriteKoinModules)
            addAll(dipSdkInternalAndOverwriteKoinModules)
            addAll(pcaasSdkInternalAndOverwriteKoinModules)
            addAll(zenlaVexSdkInternalAndOverwriteKoinModules)
            addAll(antimalwareSdkInternalAndOverwriteKoinModules)
            addAll(vpnSdkInternalAndOverwriteKoinModules)
            addAll(fentaRelSdkInternalAndOverwriteKoinModules)
            addAll(webSecuritySdkInternalAndOverwriteKoinModules)
            addAll(managementSdkInternalAndOverwriteKoinModules)
        }
        // startKoin throws KoinApplicationAlreadyStartedException if a Koin app is already running in the
        // process. Callers catch it and stop the service, and onDestroy calls stopKoin so a later
        // start can call this again.
        GlobalContext.startKoin {
            androidContext(context)
            modules(
                modules
            )
        }
        DebugLogger.i(PLUGIN_TAG + " " + "initKoin", "Init Koin Successful")
    }

    /**
     * Foreground is left first so the permanent notification is removed; stopSelf leads to
     * onDestroy, and the engine is only dereferenced here, not removed from FlutterEngineCache.
     */
    private fun stopService() {
        DebugLogger.d(PLUGIN_TAG, "onStartCommand - stopService")
        detachFromForeground()
        stopSelf()
        flutterEngine = null
        DebugLogger.d(PLUGIN_TAG, "onStartCommand - stopService - DONE")
    }

    /// *** MEtHOD Channel Comm Base Implementation *** ///

    private fun initServiceOnlineStateSyncMethodChannel(appIntent: Intent) {
        // Stored on every app start, even when no engine is found; a new channel object is created
        // only when an engine is found.
        lastAppServiceStartIntent = appIntent
        // Attach the online state sync method channel to the cached engine
        attachCachedFlutterEngine()

        DebugLogger.i(PLUGIN_TAG,
            "try initServiceOnlineStateSyncMethodChannel for flutter engine: $flutterEngine")
        flutterEngine?.let {
            onlineStateSyncChannel =
                MethodChannel(it.dartExecutor.binaryMessenger,
                    "evrovio_service_online_state_sync")
            DebugLogger.i(PLUGIN_TAG, "initServiceOnlineStateSyncMethodChannel method channel created")
        }
    }

    /**
     * Runs only after an app start intent was seen; engine communication resumes only while Dart
     * is executing, but the notification is refreshed either way.
     */
    private fun initServiceEngineComm() {
        DebugLogger.i(PLUGIN_TAG, "iniServiceEngineComm - for lastAppServiceStartIntent: $lastAppServiceStartIntent")
        lastAppServiceStartIntent?.let { appIntent ->
            settingsStore?.setActivityClass(ActivityHolder.currentActivityClass)
            settingsStore?.saveReceiverConfigFromIntent(appIntent)

            if (flutterEngine?.dartExecutor?.isExecutingDart == true) {
                resumeForegroundFlutterEngineCommunication()
            } else {
                DebugLogger.w(PLUGIN_TAG,
                    "iniServiceEngineComm - Service Engine Comm - FAILED - for engine: $flutterEngine with isExecutingDart: ${flutterEngine?.dartExecutor?.isExecutingDart}")
            }
            DebugLogger.d(PLUGIN_TAG,
                "iniServiceEngineComm - Update service foreground state by isStartedAsForegroundService $isForegroundStarted")
            tryStartAsForegroundServiceOrUpdatePermanentNotification(appIntent)
        }
    }

    /**
     * With no channel nothing happens, not even initServiceEngineComm; the method is invoked with
     * no arguments and no result callback, so any reply from Dart is ignored.
     */
    private fun sendServiceEngineCommReadyForInit() {
        onlineStateSyncChannel?.let {
            initServiceEngineComm()

            try {
                DebugLogger.i(PLUGIN_TAG,
                    "sendServiceEngineCommReadyForInit - call flutter method - service engine comm ready for init")
                it.invokeMethod(
                    EngineCommStateSyncMethods.SERVICE_READY_FOR_ENGINE_COMM.methodName,
                    null
                )
            } catch (e: Exception) {
                DebugLogger.i(PLUGIN_TAG,
                    "onServiceEngineCommReadyForInit - FAILED to call flutter method - for service online state sync ready for init: $e")
            }
        }
    }

    /**
     * isAttachedToEngine keeps the lifecycle manager from being attached twice to the same engine.
     */
    private fun resumeForegroundFlutterEngineCommunication() {
        DebugLogger.d(PLUGIN_TAG, "resumeForegroundFlutterEngineCommunication- START")
        flutterEngine?.let {
            if (sdkLifecycleManager != null && !sdkLifecycleManager!!.isAttachedToEngine(it)) {
                // re-attach lifecycle
                sdkLifecycleManager?.onAttachedToService(applicationContext, it)
                // Register Engine will destroy listener to handle
                // engine destruction in sync state and to disconnect
                // engine comm with Activity
                resumeEngineDestroyListener?.let { old -> it.removeEngineLifecycleListener(old) }
                // Unlike the cached-engine listener, this one leaves onlineStateSyncChannel in
                // place and detaches the lifecycle manager instead.
                resumeEngineDestroyListener = EngineWillDestroyListener {
                    DebugLogger.d(PLUGIN_TAG, "FlutterEngine has shutdown after resume")
                    sdkLifecycleManager?.onDetachedFromService()
                    ActivityHolder.currentActivity = null
                    flutterEngine = null
                }.also { listener -> it.addEngineLifecycleListener(listener) }
                DebugLogger.d(PLUGIN_TAG,
                    "resumeForegroundFlutterEngineCommunication with engine re-attach to service - DONE")

            } else {
                DebugLogger.d(PLUGIN_TAG,
                    "resumeForegroundFlutterEngineCommunication with engine already attached to service - DONE")
            }
        } ?: run {
            DebugLogger.d(PLUGIN_TAG,
                "resumeForegroundFlutterEngineCommunication - FAILED - Could not resume service engine comm, engine is NULL")
        }
    }

    /**
     * The run branch yields null, so a missing cache entry also drops any engine reference held
     * from an earlier start.
     */
    private fun attachCachedFlutterEngine() {
        flutterEngine =
            FlutterEngineCache.getInstance()
                .get("evrovio_background_isolate_flutter_engine")?.also {
                    DebugLogger.d(PLUGIN_TAG,
                        "Found cached FlutterEngine by ID: evrovio_background_isolate_flutter_engine, engine: $it")
                    // Register Engine will destroy listener to handle
                    // engine destruction in sync state and to disconnect
                    // engine comm with Activity
                    cachedEngineDestroyListener?.let { old -> it.removeEngineLifecycleListener(old) }
                    cachedEngineDestroyListener = EngineWillDestroyListener {
                        DebugLogger.d(PLUGIN_TAG, "FlutterEngine for engine comm sync - has shutdown")
                        ActivityHolder.currentActivity = null
                        onlineStateSyncChannel = null
                        flutterEngine = null
                    }.also { listener -> it.addEngineLifecycleListener(listener) }
                } ?: run {
                DebugLogger.d(PLUGIN_TAG,
                    "Failed to get cached FlutterEngine by ID: evrovio_background_isolate_flutter_engine")
                null
            }
    }

    /// ********** Foreground mode Helper Methods ********** ///
    fun detachFromForeground() {
        // Public, and a no-op unless the flag says foreground was started; STOP_FOREGROUND_REMOVE
        // also removes the notification.
        if (isForegroundStarted.get()) {
            DebugLogger.d(PLUGIN_TAG,
                "detachFromForeground - detaching service from foreground mode")
            stopForeground(STOP_FOREGROUND_REMOVE)
            isForegroundStarted.set(false)
            DebugLogger.d(PLUGIN_TAG,
                "detachFromForeground - detaching service from foreground mode - DONE")
        } else {
            DebugLogger.d(PLUGIN_TAG,
                "detachFromForeground - skip - service was not in foreground mode")
        }
    }

    /**
     * All three values must be present and notifications enabled; otherwise nothing happens and
     * the flag is untouched.
     */
    protected fun tryStartAsForegroundServiceOrUpdatePermanentNotification(appDataIntent: Intent) {
        DebugLogger.d(PLUGIN_TAG,
            "tryStartAsForegroundServiceOrUpdatePermanentNotification ")
        notificationsManager?.initPermanentServiceNotificationSettings(appDataIntent,
            applicationContext)

        val permanentServiceNotificationSettings = notificationsManager
            ?.permanentServiceNotificationSettings
        val permanentNotification = notificationsManager
            ?.getPermanentServiceNotification(applicationContext)
        val areNotificationsEnabled = notificationsManager?.areNotificationsEnabled() ?: false

        DebugLogger.d(PLUGIN_TAG,
            "tryStartAsForegroundServiceOrUpdatePermanentNotification - areNotificationsEnabled: $areNotificationsEnabled")
        DebugLogger.d(PLUGIN_TAG,
            "tryStartAsForegroundServiceOrUpdatePermanentNotification - permanentNotification: $permanentNotification")
        DebugLogger.d(PLUGIN_TAG,
            "tryStartAsForegroundServiceOrUpdatePermanentNotification - permanentServiceNotificationSettings: $permanentServiceNotificationSettings")

        if (areNotificationsEnabled && permanentNotification != null
            && permanentServiceNotificationSettings != null
        ) {
            if (!isForegroundStarted.get()) {
                DebugLogger.i(PLUGIN_TAG, "tryStartAsForegroundService - Starting as foreground service")
                // The first success calls startForeground with the id from the settings; later
                // calls reshow the notification under the same id, updating its content in place.
                startForeground(permanentServiceNotificationSettings.id, permanentNotification)
                isForegroundStarted.set(true)
                DebugLogger.i(PLUGIN_TAG,
                    "tryStartAsForegroundService - DONE - for activity: ${ActivityHolder.currentActivity}")
            } else {
                DebugLogger.i(PLUGIN_TAG,
                    "Foreground service already started - updating Permanent Notification")
                notificationsManager?.attemptShowNotification(applicationContext,
                    permanentNotification,
                    permanentServiceNotificationSettings.id)
            }
        }
    }

    /// ********** App Update notifications handling Methods ***************** ///
    @SuppressLint("MissingPermission")
    private fun handleAppUpdateNotifications(
        intent: Intent, context: Context, isServiceRunning: Boolean = false
    ) {
        // Only a ROOT_SYSTEM_ACTION extra equal to ACTION_MY_PACKAGE_REPLACED triggers notices;
        // with the default isServiceRunning false only attemptNotifyNewFentaRel runs, and errors
        // are logged, not thrown.
        try {
            DebugLogger.d(PLUGIN_TAG,
                "tryHandleNotificationsOnAppUpdate isServiceRunning: $isServiceRunning- ATTEMPTING")

            val isAppUpdated =
                intent.extras?.getString("ROOT_SYSTEM_ACTION") == Intent.ACTION_MY_PACKAGE_REPLACED
            if (isAppUpdated) {
                DebugLogger.d(PLUGIN_TAG,
                    "tryHandleNotificationsOnAppUpdate isServiceRunning: $isServiceRunning - TRIGGERED ")
                if (isServiceRunning) {
                    appUpdateHandler?.attemptNotifyForEngagement(context)
                    appUpdateHandler?.attemptNotifyUpdateToDip(context)
                }
                appUpdateHandler?.attemptNotifyNewFentaRel(context)
            }
        } catch (e: Exception) {
            DebugLogger.w(PLUGIN_TAG, "tryHandleNotificationsOnAppUpdate error: $e")
        }
    }

    companion object {

    }
}
