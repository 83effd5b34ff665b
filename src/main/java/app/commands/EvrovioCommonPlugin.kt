/*
 * Routes Flutter method-channel calls to the common SDK service, subscription, keep-alive,
 * notification and settings components, and routes SDK events back toward the app.
 * handleMethodCall turns each method name into one branch that reads loosely typed arguments,
 * calls a collaborator and answers the MethodChannel.Result, often later from a callback or a
 * coroutine launched in the caller's scope. INITIALIZE's success callback registers emitEvent with
 * the service. emitEvent filters, deduplicates and wraps those events before passing them to
 * DataFlowManager. User token and device id are mirrored into encrypted preferences whenever they
 * are resolved, and two pending Result fields carry replies across activity round trips until
 * onActivityResult completes them.
 */
package app.commands

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.text.TextUtils
import android.view.autofill.AutofillManager
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AccountPrivacyEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AntiTheftEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AntimalwareEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.PelriDorEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AppLockEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.BelbeDexEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.DigitalIdentityProtectionEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.ParentalEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.PushNotificationEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.ZenlaVexEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.VpnEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.FentaRelEventHandler
import com.lantavia.evrovio.datasource.services.commands.CommonSettingsService
import com.lantavia.evrovio.datasource.services.commands.EvrovioCommonService
import com.lantavia.evrovio.datasource.services.commands.LoginService
import com.lantavia.evrovio.datasource.services.commands.SubscriptionsService
import com.lantavia.evrovio.framework.EvrovioNotificationsManager
import com.lantavia.evrovio.framework.EvrovioPushNotificationsManager
import com.lantavia.evrovio.model.OPEventSubscriptionChanged
import com.lantavia.evrovio.model.dependencies.SdkDependencyType
import com.lantavia.evrovio.model.error.EvrovioCommonErrorType
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.method.commands.EvrovioCommonMethods
import com.lantavia.evrovio.model.push.PushNotificationsConfig
import com.lantavia.evrovio.model.subscriptions.Subscription
import com.lantavia.evrovio.sdk.melnorex.ACCOUNT
import com.lantavia.evrovio.sdk.melnorex.AccountInfo
import com.lantavia.evrovio.sdk.melnorex.SubscriptionInfo
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.sdk.internals.Credentials
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.EncryptedSharedPreferencesHelper
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.SubscriptionUtils
import com.lantavia.evrovio.util.createRevokedVpnNotificationFromApp
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import app.config2.AppConfigReader
import app.dataflow.foreground.DataFlowManager
import dependencies.SdksDependenciesRepository
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import app.keepalive.KeepAliveService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import app.settings.SettingsStore

/**
 * Every collaborator arrives through the constructor. The only mutable state in the class is the
 * two pending Result fields, so all other data lives in the injected services, stores and
 * managers.
 */
class EvrovioCommonPlugin(private val service: EvrovioCommonService,
                        private val subscriptionsService: SubscriptionsService,
                        private val keepAliveService: KeepAliveService,
                        private val context: Context,
                        private val moshi: Moshi,
                        private val dataFlowManager: DataFlowManager,
                        private val evrovioNotificationsManager: EvrovioNotificationsManager,
                        private val evrovioPushNotificationsManager: EvrovioPushNotificationsManager,
                        private val settingsStoreManager: SettingsStore,
                        private val sdksDependenciesRepository: SdksDependenciesRepository,
                        private val accountPrivacyEventHandler: AccountPrivacyEventHandler,
                        private val fentaRelEventHandler: FentaRelEventHandler,
                        private val antimalwareEventHandler: AntimalwareEventHandler,
                        private val pelriDorEventHandler: PelriDorEventHandler,
                        private val antiTheftEventHandler: AntiTheftEventHandler,
                        private val appLockEventHandler: AppLockEventHandler,
                        private val zenlaVexEventHandler: ZenlaVexEventHandler,
                        private val vpnEventHandler: VpnEventHandler,
                        private val pushNotificationEventHandler: PushNotificationEventHandler,
                        private val belbeDexEventHandler: BelbeDexEventHandler,
                        private val parentalEventHandler: ParentalEventHandler,
                        private val digitalIdentityProtectionEventHandler: DigitalIdentityProtectionEventHandler,
                        private val encryptedSharedPreferencesHelper: EncryptedSharedPreferencesHelper,
                        private val commonSettingsService: CommonSettingsService,
                        private val appConfigService: AppConfigReader
) :
FlutterActivityHandler {

    companion object {
        /**
         * Request code given to startActivityForResult for the autofill settings screen.
         * onActivityResult matches on it, so it has to stay different from the other code handled
         * there.
         */
        private const val REQUEST_CODE_AUTOFILL_SERVICE = 5400
    }

    // Holds the Result from requestSetAutofillService until onActivityResult sees
    // REQUEST_CODE_AUTOFILL_SERVICE. It is set to null after being answered, so a later result
    // with that code does not reply a second time.
    private var pendingAutofillResult: MethodChannel.Result? = null

    // pending result answered when an activity result with request code 5300 arrives
    private var pendingActivityResult: MethodChannel.Result? = null

    // Returns true for every listed method, even when the reply is still pending in a callback or
    // coroutine. Only the else branch returns false, which lets the caller offer the call to
    // another handler. isFlutterCall is read only by INITIALIZE, and externalScope only by the
    // branches that launch coroutines.
    override fun handleMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: Activity?,
        isFlutterCall: Boolean,
        externalScope: CoroutineScope
    ): Boolean {
        // Each branch reads its arguments with as? casts or takeIf type checks. A missing or
        // wrongly typed argument therefore falls back to a default or is ignored; it is never
        // reported to Dart as an error.
        when (EvrovioCommonMethods.fromString(call.method)) {
            EvrovioCommonMethods.INITIALIZE -> {
                // Only calls flagged as coming from Flutter are saved through saveInitializeCall.
                // When isFlutterCall is false, initialization still runs but nothing is saved.
                if (isFlutterCall)
                    settingsStoreManager.saveInitializeCall(call)

                // The notification settings and both permanent notifications are built before init
                // because service.init takes them as arguments. If the settings are null, a null
                // id is passed.
                val notificationSettings = evrovioNotificationsManager.permanentServiceNotificationSettings
                val notification = evrovioNotificationsManager.getPermanentServiceNotification(context)
                val parentNotification = evrovioNotificationsManager.getParentPermanentServiceNotification(context)

                // With the standard codec, a Dart map arrives as a Map. Any other value becomes
                // null, and the JSONObject is only built when a map is present.
                val revokedVpnNotificationJS = call.argument<Any>("revokedVpnNotification") as? Map<String, Any>
                val revokedVpnNotificationJsonObject = revokedVpnNotificationJS?.let { JSONObject(it) }

                // Each argument has a fallback: empty strings for ids, 5 for both photo limits,
                // and false for the tunnel flag. For example, appLockMaxPhotos sent as the string
                // "3" fails the as? Int cast and becomes 5.
                service.init(
                    context,
                    call.argument<Any>("partnerId") as? String ?: "",
                    call.argument<Any>("appId") as? String ?: "",
                    call.argument<Any>("firebaseId") as? String ?: "",
                    call.argument<Any>("clientId") as? String ?: "",
                    call.argument<Any>("productIdWhitelist") as? String ?: "",
                    call.argument<Any>("appLockMaxPhotos") as? Int ?: 5,
                    call.argument<Any>("antiTheftMaxPhotos") as? Int ?: 5,
                    call.argument<Any>("typeLogin") as? String ?: "",
                    call.argument<Any?>("fentaRelTunnelModeWithFirewall")
                        ?.takeIf { it is Boolean }
                        ?.let { it as Boolean } ?: false,
                    notificationSettings?.id,
                    notification,
                    parentNotification,
                    createRevokedVpnNotificationFromApp(context, moshi, revokedVpnNotificationJsonObject)
                ) { initResult ->
                    when (initResult) {
                        is EvroVioResponse.Success -> {
                            // emitEvent is registered only inside the success case, so an init
                            // that fails through this path never attaches the event listener.
                            service.registerToEvents { event ->
                                emitEvent(event)
                            }

                            // The reply goes out after registration. By the time Dart receives
                            // true, events are already routed to emitEvent.
                            result.success(true)
                            DebugLogger.i("$PLUGIN_TAG initialize", "Initialization successful")
                        }

                        is EvroVioResponse.Error -> {
                            // getCode(null) turns the SDK error into the string used as the
                            // Flutter error code, and the SDK message is passed along unchanged.
                            val code: String = initResult.error.getCode(null)
                            result.error(code, initResult.error.message, null)
                            DebugLogger.e("$PLUGIN_TAG initialize", initResult.error.message)
                        }
                    }
                }
            }

            EvrovioCommonMethods.GET_PLUGIN_INFO -> {
                // Answers with a fixed string; nothing is queried.
                result.success("SDK Ver:6.0.2; Plugin Ver:1.0-SNAPSHOT:266")
            }

            EvrovioCommonMethods.IS_ANDROID_PROCESS_RUNNING -> {
                // A missing or non-string processName becomes an empty string. isProcessRunning
                // then looks for a process named "<package>:".
                result.success(isProcessRunning(call.argument<Any>("processName") as? String ?: ""))
            }

            EvrovioCommonMethods.GET_ACCOUNT_INFO -> {
                // The account info is serialized to JSON text with Moshi, so Dart receives a
                // string, not a map.
                service.getAccountInfo { getAccountInfoResult ->
                    when (getAccountInfoResult) {
                        is EvroVioResponse.Success -> {
                            val accountInfoJsonString = moshi.adapter(AccountInfo::class.java).toJson(getAccountInfoResult.response)
                            result.success(accountInfoJsonString)

                            DebugLogger.i("$PLUGIN_TAG getAccountInfo", getAccountInfoResult.response.toString())
                        }

                        is EvroVioResponse.Error -> {
                            val code: String = getAccountInfoResult.error.getCode(null)
                            result.error(code, getAccountInfoResult.error.message, null)

                            DebugLogger.e("$PLUGIN_TAG getAccountInfo", getAccountInfoResult.error.message)
                        }
                    }
                }
            }

            EvrovioCommonMethods.GET_USER_TOKEN -> {
                try {
                    service.getCredentials { getCredentialsResult ->
                        when (getCredentialsResult) {
                            is EvroVioResponse.Success -> {
                                // Any credential that is not a UserToken is cast to AccessToken.
                                // Both kinds expose token, and Dart receives only that string.
                                val token = if (getCredentialsResult.response is Credentials.UserToken) {
                                    (getCredentialsResult.response as Credentials.UserToken).token
                                } else {
                                    (getCredentialsResult.response as Credentials.AccessToken).token
                                }
                                result.success(token)
                                // The cache is written after the reply. With
                                // shouldResolveUserToken false, cacheUserToken stores this value
                                // directly and does not call the service again.
                                cacheUserToken(token, false)

                                DebugLogger.i("$PLUGIN_TAG getCredentials", "User token resolved")
                            }

                            is EvroVioResponse.Error -> {
                                // Not being logged in is not treated as an error. Dart gets null
                                // and the cached token is cleared, while any other error is sent
                                // with its mapped code and message.
                                if (getCredentialsResult.error is EvroVioResponseError.NotLoggedIn) {
                                    result.success(null)
                                    cacheUserToken(null, false)
                                } else {
                                    val code: String = getCredentialsResult.error.getCode(null)
                                    result.error(code, getCredentialsResult.error.message, null)

                                    DebugLogger.e("$PLUGIN_TAG getCredentials", getCredentialsResult.error.message)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // An exception thrown while getCredentials is being invoked is reported with
                    // error code "0".
                    result.error("0", "Failed to resolve user token", null)
                    DebugLogger.e("$PLUGIN_TAG getCredentials", "features ERROR: $e")
                }
            }

            EvrovioCommonMethods.GET_SUBSCRIPTION -> {
                // The subscription info is enriched with the current feature list before it is
                // serialized, so one JSON string carries both.
                service.getSubscriptionInfo { getSubscriptionInfoResult ->
                    when (getSubscriptionInfoResult) {
                        is EvroVioResponse.Success -> {
                            val subscriptionFeatures = service.getSubscriptionFeatures()
                            // copy keeps every other field of the SDK response and replaces only
                            // subscriptionFeatures.
                            val subscriptionWithFeatures = getSubscriptionInfoResult.response.copy(
                                subscriptionFeatures = subscriptionFeatures
                            )
                            val subscriptionInfoJsonString =
                                moshi.adapter(SubscriptionInfo::class.java).toJson(subscriptionWithFeatures)

                            result.success(subscriptionInfoJsonString)

                            DebugLogger.i("$PLUGIN_TAG subscriptionFeatures", subscriptionFeatures.toString())
                            DebugLogger.i("$PLUGIN_TAG getSubscription", subscriptionInfoJsonString.toString())
                        }

                        is EvroVioResponse.Error -> {
                            val code: String = getSubscriptionInfoResult.error.getCode(null)
                            result.error(code, getSubscriptionInfoResult.error.message, null)

                            DebugLogger.e("$PLUGIN_TAG getSubscription", getSubscriptionInfoResult.error.message)
                        }
                    }
                }
            }

            EvrovioCommonMethods.CHECK_SUBSCRIPTION -> {
                // A missing appId becomes an empty string, while deviceId stays nullable and is
                // passed as null when absent.
                service.checkSubscription(
                    call.argument<Any>("appId") as? String ?: "",
                    call.argument<Any>("deviceId") as? String
                ) { checkSubscriptionResult ->
                    when (checkSubscriptionResult) {
                        is EvroVioResponse.Success -> {
                            // The as? cast yields null instead of throwing when the response is
                            // not a SubscriptionInfo.
                            val subscriptionInfoJsonString =
                                moshi.adapter(SubscriptionInfo::class.java)
                                    .toJson(checkSubscriptionResult.response as? SubscriptionInfo)

                            result.success(subscriptionInfoJsonString)

                            DebugLogger.i("$PLUGIN_TAG ${EvrovioCommonMethods.CHECK_SUBSCRIPTION}", subscriptionInfoJsonString.toString())
                        }

                        is EvroVioResponse.Error -> {
                            val code: String = checkSubscriptionResult.error.getCode(null)
                            result.error(code, checkSubscriptionResult.error.message, null)

                            DebugLogger.e("$PLUGIN_TAG ${EvrovioCommonMethods.CHECK_SUBSCRIPTION}", checkSubscriptionResult.error.message)
                        }
                    }
                }
            }

            EvrovioCommonMethods.GET_SUBSCRIPTION_FEATURES -> {
                // The lookup runs on Dispatchers.Default in the caller's scope, so
                // handleMethodCall returns true before the reply exists. Any exception inside the
                // coroutine becomes error code "0".
                externalScope.launch(Dispatchers.Default) {
                    try {
                        val features = service.getSubscriptionFeatures()
                        // A parameterized List<String> type is built because Moshi needs the
                        // element type to serialize a generic list.
                        val listAdapter = moshi.adapter<List<String>>(
                            Types.newParameterizedType(List::class.java, String::class.java)
                        )

                        // map builds a List from whatever collection getSubscriptionFeatures
                        // returns, matching the adapter's declared type.
                        val json = listAdapter.toJson(features.map { it })
                        result.success(json)
                        DebugLogger.i("$PLUGIN_TAG ${EvrovioCommonMethods.GET_SUBSCRIPTION_FEATURES}", "featuresJson: $json")
                    } catch (e: Exception) {
                        result.error("0", "Failed to resolve subscription features", null)
                        DebugLogger.e("$PLUGIN_TAG ${EvrovioCommonMethods.GET_SUBSCRIPTION_FEATURES}", "features ERROR: $e")
                    }
                }
            }

            EvrovioCommonMethods.LIST_SUBSCRIPTIONS -> {
                // The callback delivers a pair: first holds the JSON text, second the error.
                // Success is checked first, so when first is set, second is never reported.
                externalScope.launch(Dispatchers.IO) {
                    subscriptionsService.listSubscriptions {

                        when {
                            it.first != null -> {
                                result.success(it.first)
                                DebugLogger.i("$PLUGIN_TAG listSubscriptions", it.first ?: "")

                                // syncUserData runs after the reply has been sent, so its extra
                                // subscription fetch does not delay Dart.
                                syncUserData()
                            }
                            it.second != null -> {
                                // The error code is always UNKNOWN_ERROR, not a code derived from
                                // the error, and a null message becomes an empty string.
                                result.error(EvrovioCommonErrorType.UNKNOWN_ERROR.code, it.second?.message ?: "", null)
                                DebugLogger.e("$PLUGIN_TAG listSubscriptions", it.second?.message ?: "")
                            }
                        }
                    }
                }
            }

            EvrovioCommonMethods.APP_MODE_SELECTION_NOTIFICATION -> {
                DebugLogger.d(PLUGIN_TAG, "Service received APP_MODE_SELECTION_NOTIFICATION")
                // A missing or non-string appMode is stored as null.
                settingsStoreManager.setAppModeSelection(call.argument<Any>("appMode") as? String)
                result.success(true)
            }

            EvrovioCommonMethods.RESET_APP_MODE_SELECTION -> {
                DebugLogger.d(PLUGIN_TAG, "Service received RESET_APP_MODE_SELECTION")
                settingsStoreManager.resetAppModeSelection()
                result.success(true)
            }

            EvrovioCommonMethods.MARK_AS_READY_TO_RECEIVE_EVENTS -> {
                DebugLogger.d(PLUGIN_TAG, "Service received MARK_AS_READY_TO_RECEIVE_EVENTS")
                // Each of the three readiness branches only signals DataFlowManager and always
                // replies true. What gets released depends on that manager's own state.
                dataFlowManager.onAppReadyToReceiveEvents()
                result.success(true)
            }

            EvrovioCommonMethods.MARK_AS_READY_TO_RECEIVE_USER_ACCOUNT_EVENTS -> {
                DebugLogger.d(PLUGIN_TAG, "Service received MARK_AS_READY_TO_RECEIVE_USER_ACCOUNT_EVENTS")
                dataFlowManager.signalUserAccountReady()
                result.success(true)
            }

            EvrovioCommonMethods.MARK_AS_READY_TO_RECEIVE_PUSH_NOTIFICATIONS_EVENTS -> {
                DebugLogger.d(PLUGIN_TAG, "Service received MARK_AS_READY_TO_RECEIVE_PUSH_NOTIFICATIONS_EVENTS")
                dataFlowManager.signalPushNotificationReady()
                result.success(true)
            }

            EvrovioCommonMethods.SYNC_KEEP_ALIVE_PING_INPUT_DATA_AND_STATE_FOR_ANDROID -> {
                // subscriptionServiceId stays nullable; the bundle id and state fall back to empty
                // strings.
                keepAliveService.syncPingInputData(
                    call.argument<Any>("appBundleId") as? String ?: "",
                    call.argument<Any>("subscriptionState") as? String ?: "",
                    call.argument<Any>("subscriptionServiceId") as? String
                )
                result.success(true)
            }

            EvrovioCommonMethods.UPDATE_NOTIFICATIONS_PERMISSION_BY_USER -> {
                // takeIf drops anything that is not a Boolean. A missing or mistyped value is
                // logged as null, the manager is left untouched, and the reply is still true.
                val booleanValue = call.argument<Any>("areNotificationsEnabled")
                    .takeIf { it is Boolean }?.let { it as Boolean }

                DebugLogger.i(PLUGIN_TAG, "Settings updateNotificationsPermissionByUser: $booleanValue")
                booleanValue?.also {
                    evrovioNotificationsManager.updateNotificationsPermissionByUser(it)
                }
                result.success(true)
            }

            EvrovioCommonMethods.DISMISS_NOTIFICATION_AND_MARK_HANDLED -> {
                // Only an Int id is acted on; any other value is ignored and the reply is still
                // true.
                val notificationId = call.argument<Any>("notificationId").takeIf { it is Int }?.let { it as Int }
                notificationId?.also { evrovioNotificationsManager.dismissNotificationAndMarkHandled(it) }
                result.success(true)
            }

            EvrovioCommonMethods.SETUP_ANDROID_FEATURE_NOTIFICATIONS_SETTINGS -> {
                // The settings map is re-encoded as a JSON string and saved with false as the
                // second argument. A missing or non-map value saves nothing but still replies
                // true.
                val settings = call.argument<Any?>("settings")?.takeIf { it is Map<*, *> }?.let { it as Map<String, Any> }
                settings?.let {
                    val settingsJson = JSONObject(it)
                    val settingsJsonString = settingsJson.toString()
                    commonSettingsService.saveCommonFeatureSettings(settingsJsonString, false)
                }
                result.success(true)
            }

            EvrovioCommonMethods.HANDLE_PUSH -> {
                // Dart's payload arrives as a Map (standard codec) and is handed on as a JSONObject;
                // anything else is ignored, and the reply still reports the login state.
                call.argument<Any?>("payload")?.takeIf { it is Map<*, *> }?.let { JSONObject(it as Map<*, *>) }?.also {
                    service.handlePush(it)
                }
                result.success(LoginService.isLoggedIn()) // report whether the SDK is logged in
            }

            EvrovioCommonMethods.REGISTER_FOR_PUSH_NOTIFICATIONS -> {
                // The config passes through three forms: map to JSON string, the string is
                // persisted, then the string is parsed into PushNotificationsConfig by Moshi.
                val pushNotificationsConfigJsonMap = call.argument<Any?>("pushNotificationsConfig")
                    ?.takeIf { it is Map<*, *> }
                    ?.let { it as Map<String, Any> }

                val pushNotificationsConfigJsonString = pushNotificationsConfigJsonMap?.let { JSONObject(it).toString() }
                DebugLogger.i(PLUGIN_TAG, "PushNotificationsConfig json string: $pushNotificationsConfigJsonString")
                pushNotificationsConfigJsonString?.let {
                    try {
                        // The raw string is stored before parsing, so it stays saved even if Moshi
                        // then fails on it.
                        settingsStoreManager.setAppPushNotificationsConfig(pushNotificationsConfigJsonString)
                        val pushNotificationsConfig = moshi.adapter(PushNotificationsConfig::class.java)
                            .fromJson(pushNotificationsConfigJsonString)

                        // A parse exception or a null result from fromJson leaves the chain null.
                        // The elvis below then replies false and skips registration.
                        pushNotificationsConfig
                    } catch (e: Exception) {
                        DebugLogger.e(PLUGIN_TAG, "PushNotificationsConfig parse error", e)
                        null
                    }
                }
                    ?.also { pushNotificationsConfig ->
                        evrovioPushNotificationsManager.initSupportedPushDestinationsAndPayloadTypes(pushNotificationsConfig)
                        // The push manager is configured before registration, and only the
                        // additional destinations from the same config are registered, converted
                        // to a List.
                        service.registerForPushNotifications(pushNotificationsConfig.additionalPushDestinationsForRegistration.toList())
                        // also returns its non-null receiver, so the elvis fallback runs only when
                        // the chain above produced null.
                        result.success(true)
                    } ?: result.success(false)
            }

            EvrovioCommonMethods.GET_DEVICE_ID -> {
                try {
                    // If getDeviceId throws, Dart receives an empty string rather than an error,
                    // and the cache update on the next lines is skipped.
                    val deviceId = service.getDeviceId()
                    result.success(deviceId)
                    cacheDeviceId(deviceId)
                } catch (e: Exception) {
                    result.success("")
                }
            }

            EvrovioCommonMethods.START_LOGGING -> {
                try {
                    DebugLogger.d(PLUGIN_TAG, "Service received START_LOGGING")
                    // A missing durationMinutes becomes 0 and is passed on unchanged. Any
                    // exception from the service is reported with error code "0".
                    val durationMinutes = call.argument<Int>("durationMinutes") ?: 0
                    service.startLogging(durationMinutes)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("0", "Failed to start logging", null)
                }
            }

            EvrovioCommonMethods.STOP_LOGGING -> {
                try {
                    DebugLogger.d(PLUGIN_TAG, "Service received STOP_LOGGING")
                    service.stopLogging()
                    result.success(true)
                } catch (e: Exception) {
                    result.error("0", "Failed to stop logging", null)
                }
            }

            EvrovioCommonMethods.IS_LOGGING_ENABLED -> {
                DebugLogger.d(PLUGIN_TAG, "Service received IS_LOGGING_ENABLED")
                // Replies with whatever the service currently reports; no argument is read.
                result.success(service.isLoggingEnabled())
            }

            EvrovioCommonMethods.REQUEST_TRIAL_ASYNC -> {
                DebugLogger.d(PLUGIN_TAG, "Service received ${EvrovioCommonMethods.REQUEST_TRIAL_ASYNC}")

                // Missing flags default to false and ids to empty strings. In the callback only
                // status 2000 counts as success. Any other number is sent as an error whose code
                // comes from getCode(statusCode) and whose message includes the number.
                service.requestTrialAsync(
                    dryRun = call.argument<Any>("dryRun") as? Boolean ?: false,
                    appId = call.argument<Any>("appId") as? String ?: "",
                    trialId = call.argument<Any>("trialId") as? String ?: ""
                ) { statusCode ->
                    if (statusCode == 2000) {
                        result.success(true)
                    } else {
                        result.error(getCode(statusCode), "${EvrovioCommonMethods.REQUEST_TRIAL_ASYNC} method error with code $statusCode", null)
                    }
                }

            }
            EvrovioCommonMethods.REDEEM_CODE_ASYNC -> {
                DebugLogger.d(PLUGIN_TAG, "Service received ${EvrovioCommonMethods.REDEEM_CODE_ASYNC}")

                // dryRun is kept in a local because the callback needs it to decide which status
                // counts as success.
                val dryRun = call.argument<Any>("dryRun") as? Boolean ?: false

                service.redeemCodeAsync(
                    dryRun = dryRun,
                    forceApply = call.argument<Any>("forceApply") as? Boolean ?: false,
                    appId = call.argument<Any>("appId") as? String ?: "",
                    redeem = call.argument<Any>("redeem") as? String ?: ""
                ) { statusCode ->
                    if (!dryRun && statusCode == 2000) {
                        // A real redemption succeeds only with 2000, and a dry run only with 3005.
                        // For example, a dry run that returns 2000 is reported to Dart as an
                        // error.
                        result.success(true)
                    } else if (dryRun && statusCode == 3005) {
                        result.success(true)
                    } else {
                        result.error(getCode(statusCode), "${EvrovioCommonMethods.REDEEM_CODE_ASYNC} method error with code $statusCode", null)
                    }
                }

            }
            EvrovioCommonMethods.REQUEST_SET_AUTOFILL_SERVICE ->  {
                // The autofill settings action and AutofillManager require API level 26
                // (VERSION_CODES.O), so all three autofill branches check the version first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    requestSetAutofillService(activity, result)
                } else {
                    // Below API 26 there is no autofill service to set.
                    result.success(false)
                }
            }

            EvrovioCommonMethods.CHECK_IS_AUTOFILL_SUPPORTED -> {
                val isAutofillSupported = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // getSystemService may return null, in which case support is reported as
                    // false.
                    context.getSystemService(AutofillManager::class.java)?.isAutofillSupported ?: false
                } else false
                result.success(isAutofillSupported)
            }

            EvrovioCommonMethods.CHECK_IS_AUTOFILL_SERVICE_ENABLED -> {
                val isAutofillEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // hasEnabledAutofillServices reports on this app's own autofill service, not
                    // on whether any autofill service is enabled on the device.
                    context.getSystemService(AutofillManager::class.java)?.hasEnabledAutofillServices() ?: false
                } else false
                result.success(isAutofillEnabled)
            }

            else -> {
                // Returning false tells the caller this handler did not take the call, and no
                // reply is sent from here.
                return false
            }
        }

        // Reached by every handled branch, including those whose reply is still pending.
        return true
    }

    // Without an activity the settings screen cannot be launched, so the caller gets false at
    // once. Otherwise the Result is held until onActivityResult reports how the screen closed.
    fun requestSetAutofillService(activity: Activity?, pendingResult: MethodChannel.Result) {
        if (activity == null) {
            pendingResult.success(false)
            return
        }
        val intent = Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE).apply {
            // The package URI names this app as the autofill service the user is asked to select.
            data = Uri.parse("package:" + activity.applicationContext.packageName)
        }
        activity.startActivityForResult(intent, REQUEST_CODE_AUTOFILL_SERVICE)
        // The Result is stored only after startActivityForResult returns; if that call throws,
        // nothing is held.
        pendingAutofillResult = pendingResult
    }

    // Works in two modes. With shouldResolveUserToken false, it stores userToken as given, and
    // null clears the entry. With true, it ignores userToken, asks the service for current
    // credentials, and stores the token or clears it when not logged in. Exceptions raised while
    // calling the service or the store are logged and not rethrown.
    fun cacheUserToken(userToken: String? = null, shouldResolveUserToken: Boolean = false) {
        try {
            if (shouldResolveUserToken) {
                service.getCredentials { getCredentialsResult ->
                    when (getCredentialsResult) {
                        is EvroVioResponse.Success -> {
                            // Same token extraction as GET_USER_TOKEN: a UserToken or an
                            // AccessToken, reduced to its token string.
                            val result = if (getCredentialsResult.response is Credentials.UserToken) {
                                (getCredentialsResult.response as Credentials.UserToken).token
                            } else {
                                (getCredentialsResult.response as Credentials.AccessToken).token
                            }

                            storeUserToken(result)
                        }

                        is EvroVioResponse.Error -> {
                            // error can be notLoggedIn here
                            if (getCredentialsResult.error is EvroVioResponseError.NotLoggedIn) {
                                // clear the cached user token
                                storeUserToken(null)
                            } else {
                                // Errors other than not-logged-in leave the cached token
                                // unchanged.
                                DebugLogger.e("$PLUGIN_TAG getCredentials", "Failure attemptUpdateCachedUserToken ${getCredentialsResult.error.message}")
                            }

                        }
                    }
                }
            } else {
                storeUserToken(userToken)
            }

        } catch (ex: Exception) {
            DebugLogger.e(PLUGIN_TAG, "Failure attemptUpdateCachedUserToken", ex)
        }
    }

    // A non-null token is saved under "user_token" and null resets that key, so passing null acts
    // as a clear.
    private fun storeUserToken(updatedUserToken: String?) {
        updatedUserToken?.let {
            encryptedSharedPreferencesHelper.saveStringValueForKey("user_token", it)
        } ?: encryptedSharedPreferencesHelper.resetValueForKey("user_token")
    }

    // Same save-or-reset rule as storeUserToken, applied to the "device_id" key. Failures in the
    // preferences helper are logged instead of reaching the caller.
    fun cacheDeviceId(deviceId: String?) {
        try {
            deviceId?.let {
                encryptedSharedPreferencesHelper.saveStringValueForKey("device_id", it)
            } ?: encryptedSharedPreferencesHelper.resetValueForKey("device_id")
        } catch (ex: Exception) {
            DebugLogger.e(PLUGIN_TAG, "Failure attemptUpdateCachedDeviceId", ex)
        }
    }

    // Runs only when the "dwm" partner-module check passes and the stored flag is not yet set. It
    // fetches parsed subscriptions and sets the flag once "dataprivacy" is active, so later calls
    // skip the fetch entirely.
    private fun syncUserData() {
        if (appConfigService.isPartnerModule("dwm", context) && !settingsStoreManager.isUpdateToDipNotificationTriggered()) {
            subscriptionsService.listParsedSubscriptions(true) { subscriptions ->
                if (isSubscriptionActive("dataprivacy", subscriptions)) {
                    DebugLogger.d(PLUGIN_TAG, "syncUserDataAfterSubscriptionRetrieval - DIP subscription is active")

                    settingsStoreManager.setUpdateToDipNotificationTriggered()
                }
            }
        }
    }


    // The partner id read from app config is passed to SubscriptionUtils together with the key and
    // the list.
    fun isSubscriptionActive(subscriptionKey: String, subscriptionsList: List<Subscription>): Boolean {
        val partnerId = appConfigService.readPartnerId(context)
        return SubscriptionUtils.checkIsSubscriptionActive(subscriptionKey, subscriptionsList, partnerId)
    }

    // The order matters. Unsupported events are dropped with a warning. Wrong-credential events
    // refresh the token cache. Subscription changes are compared with the last stored pair. The
    // VPN handler, then the parental handler, may wrap the event, and anything still unwrapped
    // gets a default container. Exceptions are captured, so the delivery decision below still
    // runs.
    fun emitEvent(event: Events) {
        DebugLogger.d(PLUGIN_TAG, "SDK emitted event: $event")
        if (isSupportedEvent(event)) {
            // Without an exception, the default branch always fills this, so staying null means
            // processing failed before a packet was built.
            var eventPacket: EventContainerModel? = null
            // Only the VPN or parental handler can set this to true. Subscription events and
            // default-wrapped events reach DataFlowManager with false.
            var shouldTransmitToUi = false
            var shouldSkipEvent = false
            var ex: Exception? = null
            try {
                //Not ui ones
                if (event is ACCOUNT.EVT_WRONG_CREDENTIALS) {
                    // Besides triggering a fresh credentials lookup that updates or clears the
                    // cache, a wrong-credential event still falls through to the handlers and the
                    // default wrapper below.
                    cacheUserToken(shouldResolveUserToken = true)
                } else {
                    if (event is ACCOUNT.EVT_SUBSCRIPTION_CHANGED) {
                        // Deduplication compares against the appId and status kept in
                        // SettingsStore, not against fields of this object.
                        val lastSubscriptionEventAppId = settingsStoreManager.getLastSubscriptionChangeAppId()
                        val lastSubscriptionEventStatus = settingsStoreManager.getLastSubscriptionChangeStatus()
                        DebugLogger.d(PLUGIN_TAG, "emitEvent lastSubscriptionEventAppId: $lastSubscriptionEventAppId")
                        DebugLogger.d(PLUGIN_TAG, "emitEvent lastSubscriptionEventStatus: $lastSubscriptionEventStatus")

                        // A successful response is carried whole, while an error is flattened into
                        // a code and a message. The else branch casts to Error, relying on the
                        // response being either Success or Error.
                        val opEvent = event.subscriptionResponse.let { subscriptionResponse ->
                            if (subscriptionResponse is EvroVioResponse.Success) {
                                OPEventSubscriptionChanged(
                                    appId = event.appId,
                                    status = event.status,
                                    subscriptionInfo = subscriptionResponse.response
                                )
                            } else {
                                OPEventSubscriptionChanged(
                                    appId = event.appId,
                                    status = event.status,
                                    errorCode = (subscriptionResponse as EvroVioResponse.Error).error.getCode(null),
                                    errorMessage = subscriptionResponse.error.message
                                )
                            }
                        }

                        DebugLogger.d(PLUGIN_TAG, "emitEvent currentSubscriptionEventAppId: ${event.appId}")
                        DebugLogger.d(PLUGIN_TAG, "emitEvent currentSubscriptionEventStatus: ${event.status.name}")

                        // With stored (app1, status A), a new (app1, status A) event gives false
                        // and is skipped, and (app1, status B) is emitted. When both stored values
                        // are empty, the event is always treated as a change.
                        val isMissingPreviousEventData: Boolean = ((lastSubscriptionEventAppId.isNullOrEmpty()) && lastSubscriptionEventStatus.isNullOrEmpty())
                        val isSubscriptionEventDataChangeFromLastEventData: Boolean = (isMissingPreviousEventData ||
                                ((lastSubscriptionEventAppId != event.appId) || (lastSubscriptionEventStatus != event.status.name)))

                        DebugLogger.d(PLUGIN_TAG, "emitEvent isSubscriptionEventDataChangeFromLastEventData: $isSubscriptionEventDataChangeFromLastEventData, isMissingPreviousEventData" +
                                isMissingPreviousEventData)

                        // An event is skipped only when both its appId and its status name match
                        // the stored pair.
                        shouldSkipEvent = !isSubscriptionEventDataChangeFromLastEventData

                        // The pair is overwritten even for a skipped event, which changes nothing,
                        // since the values are equal in that case.
                        settingsStoreManager.setLastSubscriptionChangeAppId(event.appId)
                        settingsStoreManager.setLastSubscriptionChangeStatus(event.status.name)

                        // The packet is built even for skipped events; shouldSkipEvent alone later
                        // decides whether it is delivered.
                        eventPacket = EventContainerModel(
                            timestamp = System.currentTimeMillis(),
                            event = opEvent
                        )

                        DebugLogger.d(PLUGIN_TAG, "emitEvent event: $event - shouldSkipEvent: $shouldSkipEvent")

                        if (isSubscriptionEventDataChangeFromLastEventData) {
                            // A forced keep-alive ping is scheduled only when the subscription
                            // data changed, so repeated identical events trigger no extra pings.
                            keepAliveService.tryStartPingWithSchedule(shouldForcePingCallAndRescheduleForEvents = true, isFromUserOrOsServiceRestart = false)
                        }
                    }
                }

                // filter "ui"/sdk app module events
                if (eventPacket == null && vpnEventHandler.isSupportedEventHandler()) {
                    // Tried only while no packet exists. If the VPN handler returns null, the
                    // parental handler and then the default wrapper get their turn.
                    eventPacket = vpnEventHandler.transformEventAndWrapWithEventContainerModel(event)
                    shouldTransmitToUi = !vpnEventHandler.sendSetNotificationsEnabledEvent(event)
                }

                if (eventPacket == null && parentalEventHandler.isSupportedEventHandler()) {
                    // The foreground-flow state is read before the transform and passed to
                    // shouldSendEventToApp. A true answer from it keeps the event off the UI.
                    val shouldCacheEvents = dataFlowManager.isForegroundEventsDataFlow()
                    eventPacket = parentalEventHandler.transformEventAndWrapWithEventContainerModel(event)
                    shouldTransmitToUi = !parentalEventHandler.shouldSendEventToApp(event, shouldCacheEvents)
                }

                // default behaviour
                if (eventPacket == null) {
                    eventPacket = EventContainerModel(
                        timestamp = System.currentTimeMillis(),
                        event = event
                    )
                }

            } catch (e: Exception) {
                ex = e
            }

            // The exception is only printed. If it happened after a packet was built, for example
            // while scheduling the ping, that packet is still delivered below.
            ex?.printStackTrace()

            if (eventPacket == null) {
                DebugLogger.e("$PLUGIN_TAG events delegate", "Error when trying to handle received event: $event")
            } else if (!shouldSkipEvent) {
                DebugLogger.i("$PLUGIN_TAG events delegate", "Consuming event: $event")

                // DataFlowManager receives the packet together with the UI flag and decides the
                // actual delivery.
                dataFlowManager.onEventReceived(eventPacket, shouldTransmitToUi)
            } else {
                DebugLogger.i("$PLUGIN_TAG events delegate", "Skipping event: $event")
            }
        } else {
            DebugLogger.w("$PLUGIN_TAG events delegate", "Unsupported Event: $event")
        }
    }

    // Subscription-change and wrong-credential events are always accepted. Any other event needs
    // an enabled SDK whose handler claims it.
    fun isSupportedEvent(event: Events): Boolean {
        val supportedEvent = event is ACCOUNT.EVT_SUBSCRIPTION_CHANGED || event is ACCOUNT.EVT_WRONG_CREDENTIALS
        return if (supportedEvent) {
            true
        } else isEventSupportedBySdk(event)
    }

    // Walks the declared SDK types and asks the handler of each enabled one, and the guard stops
    // further checks once one answers true. Disabled SDKs are never consulted, and the calendar,
    // web-security, management and not-supported types always give false. For example, an event
    // recognized only by the antitheft handler is rejected while ANTITHEFT_SDK is disabled.
    fun isEventSupportedBySdk(event: Events): Boolean {
        var isCommonFeatureSupportedBySdk = false

        for (sdkType in sdksDependenciesRepository.getSdkDependencies().keys) {
            if (!isCommonFeatureSupportedBySdk) {
                if (sdkType == SdkDependencyType.ANTITHEFT_SDK && sdksDependenciesRepository.isSdkEnabled(sdkType)) {
                    isCommonFeatureSupportedBySdk = antiTheftEventHandler.isSupportedEvrovioSdkEvent(event)
                } else if (sdkType == SdkDependencyType.WEB_PROTECTION_DNS_SDK && sdksDependenciesRepository.isSdkEnabled(sdkType)) {
                    isCommonFeatureSupportedBySdk = fentaRelEventHandler.isSupportedEvrovioSdkEvent(event)
                } else if (sdkType == SdkDependencyType.PCAAS && sdksDependenciesRepository.isSdkEnabled(sdkType)) {
                    isCommonFeatureSupportedBySdk = parentalEventHandler.isSupportedEvrovioSdkEvent(event)
                } else if (sdkType == SdkDependencyType.ACCOUNT_PRIVACY_SDK && sdksDependenciesRepository.isSdkEnabled(sdkType)) {
                    isCommonFeatureSupportedBySdk = accountPrivacyEventHandler.isSupportedEvrovioSdkEvent(event)
                } else if (sdkType == SdkDependencyType.SCAM_ALERT_SDK && sdksDependenciesRepository.isSdkEnabled(sdkType)) {
                    isCommonFeatureSupportedBySdk = zenlaVexEventHandler.isSupportedEvrovioSdkEvent(event)
                } else if (sdkType == SdkDependencyType.SCAN_SDK_ML_EVROVIO_RELEASE && sdksDependenciesRepository.isSdkEnabled(sdkType)) {
                    isCommonFeatureSupportedBySdk = antimalwareEventHandler.isSupportedEvrovioSdkEvent(event)
                } else if (sdkType == SdkDependencyType.APP_LOCK_SDK && sdksDependenciesRepository.isSdkEnabled(sdkType)) {
                    isCommonFeatureSupportedBySdk = appLockEventHandler.isSupportedEvrovioSdkEvent(event)
                } else if (sdkType == SdkDependencyType.APP_ANOMALY_SDK && sdksDependenciesRepository.isSdkEnabled(sdkType)) {
                    isCommonFeatureSupportedBySdk = pelriDorEventHandler.isSupportedEvrovioSdkEvent(event)
                } else if (sdkType == SdkDependencyType.CHAT_PROTECTION_SDK && sdksDependenciesRepository.isSdkEnabled(sdkType)) {
                    isCommonFeatureSupportedBySdk = belbeDexEventHandler.isSupportedEvrovioSdkEvent(event)
                } else if (sdkType == SdkDependencyType.VPN_SDK && sdksDependenciesRepository.isSdkEnabled(sdkType)) {
                    isCommonFeatureSupportedBySdk = vpnEventHandler.isSupportedEvrovioSdkEvent(event)
                } else if (sdkType == SdkDependencyType.CALENDAR_PROTECTION_SDK && sdksDependenciesRepository.isSdkEnabled(sdkType)) {
                    isCommonFeatureSupportedBySdk = false
                } else if (sdkType == SdkDependencyType.DIGITAL_IDENTITY_PROTECTION_SDK && sdksDependenciesRepository.isSdkEnabled(sdkType)) {
                    isCommonFeatureSupportedBySdk = digitalIdentityProtectionEventHandler.isSupportedEvrovioSdkEvent(event)
                } else if (sdkType == SdkDependencyType.WEB_SECURITY_SDK_EVROVIO_RELEASE && sdksDependenciesRepository.isSdkEnabled(sdkType)) {
                    isCommonFeatureSupportedBySdk = false
                } else if (sdkType == SdkDependencyType.MANAGEMENT_SDK && sdksDependenciesRepository.isSdkEnabled(sdkType)) {
                    isCommonFeatureSupportedBySdk = false
                } else if (sdkType == SdkDependencyType.NOT_SUPPORTED && sdksDependenciesRepository.isSdkEnabled(sdkType)) {
                    isCommonFeatureSupportedBySdk = false
                }
            }
        }
        return isCommonFeatureSupportedBySdk
    }

    // Handles only its two request codes and returns false for others so other handlers can see
    // them. Each pending Result is answered with whether the activity returned RESULT_OK and then
    // cleared. A matching code with nothing pending is still reported as handled.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Bundle?): Boolean {
        return when (requestCode) {
            5300 -> {
                pendingActivityResult?.success(resultCode == Activity.RESULT_OK)
                pendingActivityResult = null
                true
            }
            REQUEST_CODE_AUTOFILL_SERVICE -> {
                pendingAutofillResult?.success(resultCode == Activity.RESULT_OK)
                pendingAutofillResult = null
                true
            }
            else -> false
        }
    }

    // Only the entry whose pid equals this process's pid is examined, and its name is compared
    // with "<package>:<processName>". For example, package com.example with processName "remote"
    // returns true only when this code itself runs in com.example:remote.
    fun isProcessRunning(processName: String): Boolean {
        val pid = Process.myPid()
        val applicationId = context.packageName
        DebugLogger.i("$PLUGIN_TAG isAndroidProcessRunning", "Using applicationId: $applicationId to check for processName: $processName")

        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (processInfo in manager.runningAppProcesses) {
            if (processInfo.pid == pid) {
                val androidProcessId = processInfo.processName
                // An empty process name is skipped rather than compared.
                if (!TextUtils.isEmpty(androidProcessId)) {
                    val expectedAndroidProcessId = "$applicationId:${processName}"
                    if (androidProcessId == expectedAndroidProcessId) {
                        DebugLogger.i("$PLUGIN_TAG isAndroidProcessRunning", "Found processName: $androidProcessId")
                        return true
                    }
                }
            }
        }

        return false
    }

}
