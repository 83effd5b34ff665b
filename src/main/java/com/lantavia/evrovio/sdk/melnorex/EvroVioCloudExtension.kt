/*
 * Sets up the SDK and hands account, login, subscription and push calls on to the API objects.
 * initialize checks the IDs, stores the config and the IDs in EvroVioProvider, then starts the
 * connect managers, Karma, push collection and logging, in that order. updateClientId reads the
 * values that initialize stored in EvroVioProvider, so it needs a successful initialize first.
 * Push data from PushDataChannel goes through a chain of parsers, and the result is dispatched as
 * EVT_PUSH_RECEIVED. The JWT flag is read only inside initialize, so setJwt must be called before
 * initialize to reach ConnectLoginManager.
 */
package com.lantavia.evrovio.sdk.melnorex

import android.content.Context

import com.bd.android.connect.subscriptions.SubscriptionManager
import com.bd.android.shared.cloudcom.BdMelnoRex
import com.bd.android.shared.logging.ErrorLogging
import com.bd.android.shared.logging.FileLogging
import com.lantavia.evrovio.sdk.core.EvroVioConfig
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.EvroVioSettings
import com.lantavia.evrovio.sdk.core.FeaturesManager
import com.lantavia.evrovio.sdk.internals.InternalEventsEvroVio.EVT_LOGS_SENT
import com.lantavia.evrovio.sdk.internals.InternalEventsEvroVio.EVT_PUSH_RECEIVED
import com.lantavia.karma.Karma

import app.holder.ValueHolder
import commands.BdCommandHandler
import connect.login.ConnectHelper
import connect.login.ConnectLoginManager
import app.diagnostics.SdkLogger
import app.evrovio.isValidEnvironment
import app.events.EventDispatcher
import app.notifications.NotificationsManager
import payload.PayloadParser
import push.PushDataChannel
import settings3.AppSettings
import settings3.EnvironmentType
import settings3.ServerEnvironment

import org.json.JSONObject
import res.R

internal open class EvroVioCloudExtension : CloudAccountInterface, CloudAuthInterface,
        CloudSubscriptionInterface, CloudPushInterface {
    /**
     * Passed to ConnectLoginManager.init only when initialize runs. Changing it afterwards has no
     * effect until initialize is called again.
     */
    private var useJWT = false

    open fun isLoggingEnabled(): Boolean = FileLogging.isEnabled

    /**
     * Device info is logged first, so each logging session starts with the device details.
     */
    open fun startLogging(durationInMinutes: Int) {
        SdkLogger.logDeviceInfo()
        FileLogging.start(durationInMinutes)
    }

    /**
     * Clears the callbacks that initFileLogging set. startLogging does not set them again; only
     * initialize does, through initFileLogging.
     */
    open fun stopLogging() {
        FileLogging.apply {
            stop()
            clearOnNewLogFileCreatedCallback()
            clearOnLogsSentCallback()
        }
    }

    fun setJwt(useJwt: Boolean) {
        useJWT = useJwt
    }

    internal fun initialize(
            context: Context,
            appId: String,
            partnerId: String,
            senderId: String,
            nimbusClientId: String,
            customUrl: EvroVioConfig? =null
    ): EvroVioResponse<Any, EvroVioError> {
        // This runs before validation, so a call that then fails still leaves EvroVioProvider.config
        // replaced. When customUrl is null, the previously stored config is kept.
        customUrl?.let {
            EvroVioProvider.setConfig(it)
        }

        when {
            // simple validations
            appId.isEmpty() -> return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId)
            // Branches are tried from the top down, so only the first failing field is reported.
            // For example, if appId and partnerId are both empty, the result is the AppId error.
            partnerId.isEmpty() -> return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.PartnerId)
            senderId.isEmpty() -> return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.SenderId)
            nimbusClientId.isEmpty() -> return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.NimbusClientId)
            // check environment variables are valid; an empty URL is allowed, as
            // sanitizeServerEnvironment fills in the default (the URL is empty before the first init)
            !customUrl.isValidEnvironment() && !customUrl?.serverEnvironment?.url.isNullOrEmpty() ->
                return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.InvalidURL)
        }

        // Reads the stored config. When customUrl is null, this may be a config kept from an
        // earlier call, unlike the Karma staging flag below.
        SdkLogger.configure(context, EvroVioProvider.config?.isStaging ?: false)

        // The partner prefix is joined with a dot, so partnerId "p1" and appId "app" give
        // "p1.app". That combined value is what the connect managers, the provider and Karma
        // receive.
        val appIdFull = "$partnerId.$appId"
        // Must come after setConfig, because initConnectManagers reads EvroVioProvider.config to
        // fill in AppSettings.
        initConnectManagers(
                context = context,
                nimbusClientId = nimbusClientId,
                appId = appIdFull,
                partnerId = partnerId,
                senderId = senderId,
                useJWT = useJWT
        )

        // These stored values are what updateClientId reads later. The appId stored here is
        // already the combined "partner.app" form.
        EvroVioProvider.setData(context, partnerId, appIdFull, senderId, nimbusClientId)

        // Staging here is read from customUrl only, not from EvroVioProvider.config, so a null
        // customUrl means non-staging.
        Karma.initDefault(context, appIdFull, customUrl?.isStaging ?: false)

        // Every item collected from the channel is routed through handlePushData.
        PushDataChannel.startCollecting {
            handlePushData(it)
        }

        // check if app was updated
        if (EvroVioSettings.appUpdated() && ConnectHelper.isLoggedIn()) {
            // Reconnects the app only when an update was detected and a user is already logged in.
            ConnectLoginManager.requireInstance().connectAppAsync()
        }

        initLogging(context)
        return EvroVioResponse.Success(
            response = Unit
        )
    }

    /**
     * BdMelnoRex is initialized first, then AppSettings, then the login and subscription managers.
     * If EvroVioProvider.config is null, AppSettings keeps its current debug flag and endpoint.
     */
    private fun initConnectManagers(
            context: Context,
            nimbusClientId: String,
            appId: String,
            partnerId: String,
            senderId: String,
            useJWT: Boolean,
    ) {
        BdMelnoRex.initialize(context, nimbusClientId)
        EvroVioProvider.config?.let {
            AppSettings.apply {
                isDebugMode = it.isStaging
                // The stored endpoint may be empty or null. The helper below turns those cases
                // into the default URL where it can.
                serverEndpoint = sanitizeServerEnvironment(context, it.serverEnvironment)
            }
        }

        ConnectLoginManager.init(context, appId, partnerId, senderId, useJWT)
        SubscriptionManager.initialize2(context, senderId)
    }

    /**
     * Initialize loggers
     */

    private fun initLogging(context: Context) {
        // File logging is set up before error logging. Both callbacks log device info whenever a
        // new log file is created.
        SdkLogger.verboseWithSdkTag("Init logging and setting device and modules info")

        // Log device & SDK startup info
        SdkLogger.logDeviceInfo()

        // Initialize logging
        initFileLogging(context)
        initErrorLogging(context)
    }

    /**
     * The callback is registered before init, and then the settings are fetched and scheduled
     * before start is called.
     */
    private fun initErrorLogging(context: Context) {
        SdkLogger.verboseWithSdkTag("Init errror logging")
        ErrorLogging.apply {
            setOnNewLogFileCreatedCallback {
                SdkLogger.logDeviceInfo()
            }

            // Uses the same context that initialize received, for both init and
            // attachApplicationContext.
            init(context)
            fetchErrorLoggingSettings()
            attachApplicationContext(context)
            scheduleSettingsRequest(context)

            // Here we ensure we don't have a 2nd receiver registered
            unregisterSettingsReceiver(context)
            registerSettingsReceiver(context)
            start()
        }
    }

    /**
     * Sets the callbacks that stopLogging clears. A new log file logs device info, and sent logs
     * raise EVT_LOGS_SENT.
     */
    private fun initFileLogging(context: Context)  {
        SdkLogger.verboseWithSdkTag("Init file logging")
        FileLogging.apply {
            setOnNewLogFileCreatedCallback {
                SdkLogger.logDeviceInfo()
            }

            setOnLogsSentCallback {
                EventDispatcher.dispatch(EVT_LOGS_SENT())
            }

            init(context)
        }
    }

    /**
     * A null endpoint becomes the production default (the connect_server_url string). An empty
     * URL is filled in only for PRODUCTION and BETA. Any other environment keeps its URL as given, even if empty.
     */
    private fun sanitizeServerEnvironment(context: Context, serverEnvironment: ServerEnvironment?): ServerEnvironment {
        // For example, a null argument gives (PRODUCTION, connect_server_url), and (BETA, "")
        // gives (BETA, connect_server_url). An empty URL for any other environment stays empty.
        val url = serverEnvironment ?: return ServerEnvironment(EnvironmentType.PRODUCTION,
                context.getString(R.string.connect_server_url))

        return when {
            url.environment == EnvironmentType.PRODUCTION && url.url.isEmpty() ->
                ServerEnvironment(EnvironmentType.PRODUCTION, context.getString(R.string.connect_server_url))

            // BETA falls back to the same connect_server_url string as PRODUCTION, not to a
            // separate resource.
            url.environment == EnvironmentType.BETA && url.url.isEmpty() ->
                ServerEnvironment(EnvironmentType.BETA, context.getString(R.string.connect_server_url))

            else -> ServerEnvironment(url.environment, url.url)
        }
    }

    /**
     * Fails when initialize has not stored the IDs. The checks run in the order appId, partnerId,
     * senderId, and the first null decides which error is returned. The context is not checked.
     */
    override fun updateClientId(nimbusClientId: String): EvroVioResponse<Any, EvroVioError> {
        val context = EvroVioProvider.context
        val appId = EvroVioProvider.appId ?: return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId)
        val partnerId = EvroVioProvider.partnerId ?: return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.PartnerId)
        val senderId = EvroVioProvider.senderId ?: return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.SenderId)

        // The new client id is set on BdMelnoRex before the provider is updated, so BdMelnoRex
        // keeps the new id even if a later step throws.
        BdMelnoRex.setNimbusClientId(nimbusClientId)

        // appId is already in the combined "partner.app" form, so it is stored again as is,
        // without adding the prefix a second time.
        EvroVioProvider.setData(context, partnerId, appId, senderId, nimbusClientId)
        return EvroVioResponse.Success(
            response = Unit
        )
    }

    override fun login(
        token: String, loginResponse: (EvroVioResponse<*, *>) -> Unit
    ) {
        LoginApi.login(token, loginResponse)
    }

    override fun tokenLogin(
        token: String,
        pkceVerifier: String?,
        redirectUrl: String?,
        loginType: LoginType,
        loginResponse: (EvroVioResponse<*, *>) -> Unit
    ) {
        LoginApi.tokenLogin(token, pkceVerifier, redirectUrl, loginType, loginResponse)
    }

    override fun ssoLogin(
        code: String,
        providerId: String,
        pkceVerifier: String?,
        bdCodeChallenge: String?,
        partnerRedirectUrl: String?,
        loginResponse: (EvroVioResponse<*, *>) -> Unit
    ) {
        LoginApi.ssoLogin(
            code,
            providerId,
            pkceVerifier,
            bdCodeChallenge,
            partnerRedirectUrl,
            loginResponse
        )
    }

    override fun logout(
        force: Boolean, logoutResponse: (EvroVioResponse<*, *>) -> Unit
    ) {
        // The caller's callback runs before the features are cleared. When force is true, the
        // features are cleared even if logout failed.
        LoginApi.logout(force) {
            logoutResponse(it)
            if(it.isSuccess || force) {
                FeaturesManager.clearFeatures()
            }
        }

    }

    override fun isLoggedIn(): Boolean = LoginApi.isLoggedIn()

    override fun getSubscriptionInfo(subscriptionResponse: (EvroVioResponse<SubscriptionInfo, EvroVioError>) -> Unit) {
        SubscriptionApi.getSubscriptionInfo(subscriptionResponse)
    }

    override fun getAccountInfo(callback: (EvroVioResponse<*, *>) -> Unit) {
        AccountApi.getAccountInfo(callback)
    }

    /**
     * The flags are passed unchanged to AccountApi, in the order that AccountApi.getGroups
     * expects.
     */
    override fun getGroups(
        callback: (EvroVioResponse<*, *>) -> Unit,
        useCache: Boolean,
        includeContextSubscription: Boolean
    ) {
        AccountApi.getGroups(callback, useCache, includeContextSubscription)
    }

    override fun switchContext(
        contextId: String,
        callback: (EvroVioResponse<*, *>) -> Unit
    ) {
        AccountApi.switchContext(contextId, callback)
    }

    /**
     * Forwards to PushApi. Data from PushDataChannel takes the handlePushData path instead.
     */
    override fun handlePush(payload: JSONObject) {
        PushApi.handlePush(payload)
    }

    /**
     * The parsers are tried in this order: command handler, payload parser, notifications manager.
     * A later step runs when the earlier one yields null. If none yields a value, the raw JSON
     * text is dispatched inside a ValueHolder.
     */
    private fun handlePushData(data: JSONObject) {
        SdkLogger.verboseWithSdkTag("Received push data in EPaaSSDK: $data ")
        // Pass it to different SDKs in order to go through the right parsers
        BdCommandHandler.parseCommand(data)?.let {
            EventDispatcher.dispatch(EVT_PUSH_RECEIVED(it))
        } ?: PayloadParser.parsePayload(data)?.let {
            EventDispatcher.dispatch(EVT_PUSH_RECEIVED(it))
        } ?: NotificationsManager.parseNotification(data)?.let {
            EventDispatcher.dispatch(EVT_PUSH_RECEIVED(it))
        } ?: run {
            EventDispatcher.dispatch(EVT_PUSH_RECEIVED(ValueHolder(data.toString())))
        }
    }
}
