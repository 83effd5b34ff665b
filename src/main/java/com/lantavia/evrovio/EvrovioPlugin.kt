package com.lantavia.evrovio

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.squareup.moshi.Moshi

import com.lantavia.evrovio.background_service.EvrovioSdkBackgroundService
import com.lantavia.evrovio.model.app_config.SensitiveAppConfig
import com.lantavia.evrovio.model.method.commands.BackgroundServiceMethods
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.EncryptedSharedPreferencesHelper
import com.lantavia.evrovio.util.PLUGIN_TAG

import app.config2.SensitiveConfigStore
import app.permissions.PermissionHandler
import notifications.NotificationsHandler
import org.koin.core.context.GlobalContext

import io.flutter.embedding.engine.FlutterEngine

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

import org.json.JSONObject

import app.settings.ActivityHolder

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/**
 * Plugin creating [EvrovioSdkBackgroundService] for handling the system interactions triggered through the SDK
 * */
class EvrovioPlugin : io.flutter.embedding.engine.plugins.FlutterPlugin, MethodChannel.MethodCallHandler, io.flutter.embedding.engine.plugins.activity.ActivityAware, PluginRegistry.ActivityResultListener {

    /** channel for managing service control calls */
    lateinit var backgroundServiceChannel: MethodChannel

    /** application context */
    lateinit var context: Context

    /** [FlutterEngine] for main isolate */
    var flutterEngine: FlutterEngine? = null

    /// The Activity that this plugin is currently attached to or was attached to just before it's Activity was torn down for a configuration change.
    /// This Activity reference may turn null at any time during the Activity's life-cycle.
    var activity: Activity? = null

    /**
     * Built on the first GET_SENSITIVE_APP_CONFIG call and reused for later calls.
     */
    private val moshi: Lazy<Moshi> = lazy { createMoshi() }
    fun getMoshi() = moshi.value

    /**
     * Will decide on the implementation of resolving service control related calls through different ways, if any.
     *
     * @return the actions that has been resolved (at least one) or not through the plugin
     * */
    private fun resolveWithBackgroundService(call: MethodCall, result: MethodChannel.Result): List<Boolean> {
        DebugLogger.i(PLUGIN_TAG, "resolveWithBackgroundService - service control")

        // The list holds exactly one entry. True means a reply was already sent on the result, and
        // false means no reply was sent.
        val actions: MutableList<Boolean> = mutableListOf()
        when (BackgroundServiceMethods.fromString(call.method)) {
            BackgroundServiceMethods.START_SERVICE -> {
                DebugLogger.i(PLUGIN_TAG, "START_SERVICE - plugin method handling START")

                DebugLogger.i(PLUGIN_TAG, "START_SERVICE - save flutter engine to cache for service: $flutterEngine")

                /** Save flutter engine into the engine cache used by the service when creating a flutter engine instance */
                io.flutter.embedding.engine.FlutterEngineCache.getInstance().put("evrovio_background_isolate_flutter_engine", flutterEngine)

                DebugLogger.i(PLUGIN_TAG, "START_SERVICE - save activity to static param for service: $activity")

                /** Save activity as a static field to be used by the service when creating a flutter engine
                 * plugin instance to register the service when needed */
                ActivityHolder.currentActivity = activity
                // When no activity is attached, both holders are set to null.
                ActivityHolder.currentActivityClass = activity?.javaClass

                // An argument that is absent or is not a map gives null, and the extra is then put
                // as a null string.
                val serviceSettingsData: JSONObject? = (call.argument<Any?>("permanentServiceNotificationSettings") as? Map<*, *>)?.let {
                    JSONObject(
                        it
                    )
                }
                val pushReceiverConfigData: JSONObject? = (call.argument<Any?>("pushReceiverConfig") as? Map<*, *>)?.let {
                    JSONObject(
                        it
                    )
                }

                val startIntent = Intent(context, EvrovioSdkBackgroundService::class.java).apply {
                    // The settings travel as JSON strings, so the service must parse them back
                    // from text.
                    putExtra("permanentServiceNotificationSettings", serviceSettingsData?.toString())
                    putExtra("pushReceiverConfig", pushReceiverConfigData?.toString())
                    action = "ACTION_START_EVROVIO_SERVICE"
                }
                context.startService(startIntent)
                result.success(true)
                actions.add(true)
                DebugLogger.i(PLUGIN_TAG, "START_SERVICE - plugin method handling DONE")
            }
            BackgroundServiceMethods.STOP_SERVICE -> {
                val stopIntent = Intent(context, EvrovioSdkBackgroundService::class.java).apply {
                    action = "ACTION_STOP_EVROVIO_SERVICE"
                }
                // The service stops without receiving this intent as a start command, so it never
                // sees this action.
                context.stopService(stopIntent)
                result.success(true)
                actions.add(true)
            }
            BackgroundServiceMethods.DETACH_SERVICE_FROM_FOREGROUND -> {
                val detachIntent = Intent(context, EvrovioSdkBackgroundService::class.java).apply {
                    action = "ACTION_DETACH_EVROVIO_SERVICE_FROM_FOREGROUND"
                }
                // Detaching goes through startService so the action is delivered to the running
                // service as a start command.
                context.startService(detachIntent)
                result.success(true)
                actions.add(true)
            }
            BackgroundServiceMethods.GET_CACHED_USER_TOKEN -> {
                try {
                    // A missing key or a failed read of the encrypted preferences both reach Dart
                    // as null.
                    val userToken = EncryptedSharedPreferencesHelper(context).getStringValueForKey(
                        "user_token"
                    )
                    result.success(userToken)
                } catch (e: Exception) {
                    DebugLogger.i(PLUGIN_TAG, "GET_CACHED_USER_TOKEN - exception when getting from sharedPrefs - $e")
                    result.success(null)
                } finally {
                    // True is added even after an exception because success(null) has already
                    // replied. Otherwise onMethodCall would send a second reply.
                    actions.add(true)
                }
            }
            BackgroundServiceMethods.GET_CACHED_DEVICE_ID -> {
                try {
                    val deviceId = EncryptedSharedPreferencesHelper(context).getStringValueForKey(
                        "device_id"
                    )
                    result.success(deviceId)
                } catch (e: Exception) {
                    DebugLogger.i(PLUGIN_TAG, "GET_CACHED_DEVICE_ID - exception when getting from sharedPrefs - $e")
                    result.success(null)
                } finally {
                    actions.add(true)
                }
            }

            BackgroundServiceMethods.GET_SENSITIVE_APP_CONFIG -> {
                DebugLogger.d(PLUGIN_TAG, "Service received ${BackgroundServiceMethods.GET_SENSITIVE_APP_CONFIG}")
                DebugLogger.d(PLUGIN_TAG, "${BackgroundServiceMethods.GET_SENSITIVE_APP_CONFIG} returns ${SensitiveConfigStore.sensitiveConfig}")
                // The current value of SensitiveConfigStore.sensitiveConfig is serialized on each
                // call, so Dart always gets the latest state.
                result.success(
                    getMoshi()
                        .adapter(SensitiveAppConfig::class.java)
                        .toJson(
                            SensitiveConfigStore.sensitiveConfig
                        )
                )
                actions.add(true)
            }

            // False lets onMethodCall send its fallback reply instead of leaving the call
            // unanswered.
            BackgroundServiceMethods.NOT_SUPPORTED -> {
                /** combined attempt to handle a method call through plugin has failed so it stays for another
                 * plugin handler extension for the method call triggered */
                actions.add(false)
            }
            else -> {
                actions.add(false)
            }
        }
        return actions
    }

    /** Clears the static fields used by the service when they still hold this plugin's activity or engine */
    private fun clearBackgroundServiceInteractionParams() {
        DebugLogger.i(PLUGIN_TAG, "clearBackgroundServiceInteractionParams")

        /** clear static activity if still being used */
        if (this.activity != null && this.activity == ActivityHolder.currentActivity) {
            DebugLogger.i(
                PLUGIN_TAG,
                "clearBackgroundServiceInteractionParams - clear static activity param used for normal service interactions"
            )
            ActivityHolder.currentActivity = null
        }

        /** clear cached engine if still being used */
        if (this.flutterEngine != null && this.flutterEngine == io.flutter.embedding.engine.FlutterEngineCache.getInstance().get(
                "evrovio_background_isolate_flutter_engine"
            )
        ) {
            DebugLogger.i(
                PLUGIN_TAG,
                "clearBackgroundServiceInteractionParams - clear cached engine used for normal service interactions"
            )
            io.flutter.embedding.engine.FlutterEngineCache.getInstance().remove("evrovio_background_isolate_flutter_engine")
        }
    }

    /**
     * Instantiating the [io.flutter.plugin.common.MethodChannel]s and setting corresponding call handlers
     * */
    fun initBackgroundServiceChannel(flutterPluginBinding: io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding) {
        DebugLogger.i(PLUGIN_TAG, "initBackgroundServiceChannel")

        backgroundServiceChannel = MethodChannel(
            flutterPluginBinding.getBinaryMessenger(), "evrovio_background_service"
        )
        backgroundServiceChannel.setMethodCallHandler(this)
    }

    // region: Flutter.FlutterPlugin
    ///////////////////////////////////////////////////////////////////////////
    // Flutter.FlutterPlugin
    ///////////////////////////////////////////////////////////////////////////
    override fun onAttachedToEngine(flutterPluginBinding: io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding) {
        DebugLogger.i(PLUGIN_TAG, "onAttachedToEngine")

        /** initializing local standard params based on [flutterPluginBinding]'s elements */
        context = flutterPluginBinding.getApplicationContext()
        // The engine is kept so START_SERVICE can place it in the shared cache and so detaching
        // can tell whether the cached engine is still this one.
        flutterEngine = flutterPluginBinding.getFlutterEngine()
        DebugLogger.i(PLUGIN_TAG, "onAttachedToEngine - for flutter engine instance: $flutterEngine")

        /** initializing all [io.flutter.plugin.common.MethodChannel]s */
        initBackgroundServiceChannel(flutterPluginBinding)
        DebugLogger.i(PLUGIN_TAG, "onAttachedToEngine - DONE")
    }

    override fun onDetachedFromEngine(binding: io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding) {
        DebugLogger.i(PLUGIN_TAG, "onDetachedFromEngine")

        // The handler is removed first so no call can arrive while the shared activity and engine
        // are being cleared.
        backgroundServiceChannel.setMethodCallHandler(null)

        // This must run before the fields are nulled, because it compares them against the shared
        // holders.
        clearBackgroundServiceInteractionParams()

        /** clear local plugin-related params */
        DebugLogger.i(PLUGIN_TAG, "onDetachedFromEngine - clear local plugin activity: $activity")
        DebugLogger.i(PLUGIN_TAG, "onDetachedFromEngine - clear local plugin flutter engine: $flutterEngine")
        activity = null
        flutterEngine = null
        DebugLogger.i(PLUGIN_TAG, "onDetachedFromEngine - DONE")
    }
    // endregion

    // region: io.flutter.embedding.engine.plugins.activity.ActivityAware
    ///////////////////////////////////////////////////////////////////////////
    // io.flutter.embedding.engine.plugins.activity.ActivityAware
    ///////////////////////////////////////////////////////////////////////////
    override fun onActivityResult(incomingRequestCode: Int, resultCode: Int, data: Intent?): Boolean {
        DebugLogger.i(
            PLUGIN_TAG,
            "onActivityResult - Plugin requestCode $incomingRequestCode, resultCode $resultCode, data $data"
        )

        /** if incoming request code range has no service relevant requests handled by the plugin, don't handle it */
        if (incomingRequestCode < 5000) {
            DebugLogger.i(
                PLUGIN_TAG,
                "onActivityResult - not handled requestCode: $incomingRequestCode, needs value greater than: 5000"
            )

            /** request codes unhandled from the plugin end here by triggering other plugin instance handlers */
            return false
        }

        /** activate service to handle the result based on the [incomingRequestCode] */
        val resultIntent = Intent(
            context, EvrovioSdkBackgroundService::class.java
        ).apply {
            putExtra("requestCode", incomingRequestCode)
            putExtra("resultCode", resultCode)
            // Extras from the result are added after requestCode and resultCode, so a result extra
            // under either of those keys replaces the value set above.
            data?.extras?.let {
                /** add extras into the service intent when available */
                putExtras(it)
            }
            action = "ACTION_ACTIVITY_RESULT_EVROVIO_SERVICE"
        }
        // Every request code from 5000 up reaches the service, even when false is returned below
        // and other handlers also get the result.
        context.startService(resultIntent)
        /** only request code 5300 is reported as handled by the plugin */
        return incomingRequestCode == 5300
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        DebugLogger.i(PLUGIN_TAG, "onAttachedToActivity")

        activity = binding.getActivity()
        DebugLogger.i(PLUGIN_TAG, "onAttachedToActivity - for activity instance: $activity")

        /* listen to activity results */
        binding.addActivityResultListener(this)

        /* PermissionHandler's requests (channel "evrovio") are answered from the activity and permission results */
        binding.addActivityResultListener { requestCode, resultCode, data ->
            permissionHandler()?.onActivityResult(requestCode, resultCode, data) ?: false
        }
        binding.addRequestPermissionsResultListener { requestCode, permissions, grantResults ->
            permissionHandler()?.onRequestPermissionsResult(requestCode, permissions, grantResults) ?: false
        }

        /* a notification that opened the app carries its payload in the launch intent: kept until Dart is ready for it */
        NotificationsHandler(context).handleIncomingIntent(binding.getActivity().intent, null)
        DebugLogger.i(PLUGIN_TAG, "onAttachedToActivity - DONE")
    }

    override fun onDetachedFromActivity() {
        DebugLogger.i(PLUGIN_TAG, "onDetachedFromActivity")

        clearBackgroundServiceInteractionParams()

        /** clear local plugin-related params */
        DebugLogger.i(PLUGIN_TAG, "onDetachedFromActivity - clear local plugin activity: $activity")
        DebugLogger.i(PLUGIN_TAG, "onDetachedFromActivity - keep local plugin flutter engine: $flutterEngine")
        activity = null
        DebugLogger.i(PLUGIN_TAG, "onDetachedFromActivity - DONE")
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        DebugLogger.i(PLUGIN_TAG, "onReattachedToActivityForConfigChanges")
        // After a configuration change the new activity replaces the old one; the engine field was
        // kept through the detach.
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        DebugLogger.i(PLUGIN_TAG, "onDetachedFromActivityForConfigChanges")
        // The engine stays attached through a configuration change, so only the activity is
        // dropped and the engine is kept for a later startAndroidService.
        val attachedEngine = flutterEngine
        onDetachedFromActivity()
        flutterEngine = attachedEngine
    }
    // endregion

    // region: io.flutter.plugin.common.MethodCallHandler
    ///////////////////////////////////////////////////////////////////////////
    // io.flutter.plugin.common.MethodCallHandler
    ///////////////////////////////////////////////////////////////////////////
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        DebugLogger.i(PLUGIN_TAG, "onMethodCall - Plugin service control: ${call.method}")

        /** trying each of the defined ways of handling the [call] */
        val methodHandled: MutableCollection<Boolean> = mutableListOf()

        /** service resolving the call - true it was handled through service realm */
        methodHandled.addAll(resolveWithBackgroundService(call, result))

        /** method has been handled by one on more plugin entities
         * and should be left like this if possible */
        if (methodHandled.firstOrNull { it } != null) {
            DebugLogger.i(PLUGIN_TAG, "onMethodCall - Plugin service control: : Resolved method: ${call.method}")
            return
        }

        /** method has not been handled by the plugin */
        result.notImplemented()
        DebugLogger.e(PLUGIN_TAG, "onMethodCall - Plugin service control: Unsupported method: ${call.method}")
    }
    // endregion

    /** The service's PermissionHandler, once the background service has built the Koin graph. */
    private fun permissionHandler(): PermissionHandler? = GlobalContext.getOrNull()?.getOrNull()

    companion object {
        private fun createMoshi(): Moshi = Moshi.Builder()
            .addLast(com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory())
            .build()
    }
}
