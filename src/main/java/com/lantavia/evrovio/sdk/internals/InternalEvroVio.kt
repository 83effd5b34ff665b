/*
 * Checks SDK configuration from EvroVioProvider and forwards subscription, account,
 * push-registration and credential requests to the matching APIs and helpers. Results go back
 * through callbacks that carry EvroVioResponse. Subscription calls first pass isValidAppId and
 * then use the full id "partnerId.shortAppId". The cache variants answer at once from cached data
 * when they can, then start a refresh that does not call back a second time. Credentials come from
 * a JWT access token fetched in a coroutine or from a stored user token.
 */
package com.lantavia.evrovio.sdk.internals

import android.content.Context
import cloud.CloudException
import com.lantavia.evrovio.sdk.melnorex.AccountApi
import com.lantavia.evrovio.sdk.melnorex.SubscriptionApi
import com.lantavia.evrovio.sdk.melnorex.SubscriptionInfo
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.FeaturesManager
import com.lantavia.evrovio.sdk.core.ServerError
import connect.login.ConnectHelper
import connect.login.ConnectLoginManager
import payload.PayloadParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.notifications.NotificationsManager
import org.json.JSONException
import org.json.JSONObject
import app.resources.AntimalwareClient
import app.cloud.service.JwtLoginManager
import settings3.AppSettings

object InternalEvroVio {
    /**
     * Registers each destination with a non-null app id for management pushes, as an event or a
     * notification, and does nothing when the sender or partner id is missing or empty.
     */
    @Throws(JSONException::class)
    fun funExtraPushRegisterMgmt(
        mutableList: MutableList<PushDestination>
    ) {
        val context = EvroVioProvider.context
        val senderId = EvroVioProvider.senderId ?: return
        val partnerId = EvroVioProvider.partnerId ?: return

        if (senderId.isEmpty() || partnerId.isEmpty())
            return

        // For partner id "p1" the topic is "p1.connect_mgmt", and every destination in this call
        // shares it.
        val topic = "$partnerId.connect_mgmt"
        mutableList.filter { destination ->
            destination.appId != null
        }.forEach { destination ->
            val json = JSONObject()
            json.put("app_id", destination.appId)
            // A null or empty device id is replaced by ConnectHelper's device id before it goes
            // into the payload.
            json.put("device_id", getDeviceId(destination.deviceId))
            when (destination.pushType) {
                PushType.EVENT -> registerToEvents(context, senderId, topic, json)
                PushType.NOTIFICATION -> registerToNotifications(
                    context,
                    senderId,
                    topic,
                    json
                )
                else -> {
                    // This check reads the raw deviceId, so app id "all" with a null device id
                    // goes to event registration even though its payload carries the resolved
                    // device id.
                    if (destination.appId == "all" && destination.deviceId == "all") {
                        // a destination without push type that targets "all" gets notifications
                        registerToNotifications(context, senderId, topic, json)
                    } else {
                        registerToEvents(context, senderId, topic, json)
                    }
                }
            }
        }
    }

    private fun getDeviceId(deviceId: String?): String? {
        if (deviceId.isNullOrEmpty())
            return ConnectHelper.getDeviceId()
        return deviceId
    }

    private fun registerToEvents(
        context: Context,
        senderId: String,
        topic: String,
        json: JSONObject
    ) {
        val registerer = PayloadParser(context)
        registerer.registerForEvents(senderId, topic, json, null)
    }

    private fun registerToNotifications(
        context: Context,
        senderId: String,
        topic: String,
        json: JSONObject
    ) {
        val notificationsManager = NotificationsManager(context)
        notificationsManager.registerForPush(senderId, topic, json, null)
    }

    /**
     * Reports the first failed rule through the callback, if one is given, and returns false: an
     * empty short id, a missing or empty partner id, or a short id that contains the partner id.
     * For example, partner "p1" with short id "p1.app" fails.
     */
    private fun isValidAppId(
        shortAppId: String,
        subscriptionResponse: ((EvroVioResponse<*, *>) -> Unit)?
    ): Boolean {
        if (shortAppId.isEmpty()) {
            subscriptionResponse?.invoke(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId))
            return false
        }

        val partnerId = EvroVioProvider.partnerId
        if (partnerId.isNullOrEmpty()) {
            subscriptionResponse?.invoke(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.PartnerId))
            return false
        }

        if (shortAppId.contains(partnerId)) {
            subscriptionResponse?.invoke(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId))
            return false
        }

        return true
    }

    fun checkSubscription(
        shortAppId: String,
        subscriptionResponse: (EvroVioResponse<*, *>) -> Unit
    ) {
        if (!isValidAppId(shortAppId, subscriptionResponse)) {
            return
        }

        SubscriptionApi.checkSubscription(
            "${EvroVioProvider.partnerId}.$shortAppId",
            subscriptionResponse
        )
    }

    /**
     * Runs the same validation as the two-argument overload and passes force, the optional service
     * and device ids and a nullable callback on to SubscriptionApi.
     */
    fun checkSubscription(
        force: Boolean,
        shortAppId: String,
        serviceId: String? = null,
        deviceId: String? = null,
        subscriptionResponse: ((EvroVioResponse<*, *>) -> Unit)?
    ) {
        if (!isValidAppId(shortAppId, subscriptionResponse)) {
            return
        }

        SubscriptionApi.checkSubscription(
            force,
            "${EvroVioProvider.partnerId}.$shortAppId",
            subscriptionResponse,
            serviceId,
            deviceId
        )
    }

    fun syncSubscriptions(): EvroVioResponse<Any, EvroVioError> = SubscriptionApi.syncSubscriptions()

    /**
     * Returns null both for an invalid short id and when SubscriptionApi holds no subscription for
     * the full id.
     */
    fun getSubscription(shortAppId: String): SubscriptionInfo? {
        if (!isValidAppId(shortAppId, null)) {
            return null
        }

        return SubscriptionApi.getSubscription("${EvroVioProvider.partnerId}.$shortAppId")
    }

    fun getSubscriptionCache(
        shortAppId: String,
        subscriptionResponse: (EvroVioResponse<*, *>) -> Unit
    ) {
        // Validation gets no callback here, so an invalid short id never invokes
        // subscriptionResponse.
        if (!isValidAppId(shortAppId, null)) {
            return
        }

        var callback: ((EvroVioResponse<*, *>) -> Unit)? = subscriptionResponse

        val subscription = SubscriptionApi.getSubscription("${EvroVioProvider.partnerId}.$shortAppId")
        // With a cached subscription the caller is answered at once and the callback is cleared,
        // so the refresh below does not answer again; without one, the caller gets the result of
        // that unforced check.
        subscription?.let {
            subscriptionResponse.invoke(EvroVioResponse.Success(subscription))
            callback = null
        }

        checkSubscription(false, shortAppId, null, null, callback)
    }

    /**
     * Read from FeaturesManager on every access and not stored here.
     */
    val subscriptionFeatures: Set<String>
        get() = FeaturesManager.getAllFeatures()

    /**
     * On success the callback gets a Pair of the fetched account info and AccountApi's cached
     * cloud response; an error passes its original error on.
     */
    fun getUserInfo(
        callback: ((EvroVioResponse<*, *>) -> Unit)?,
        forced: Boolean = false
    ) {
        AccountApi.getAccountInfo({ userInfo ->
            when (userInfo) {
                is EvroVioResponse.Success -> {
                    val userInfoCloudResponse = AccountApi.getCachedAccountInfoCloudResponse()
                    callback?.invoke(EvroVioResponse.Success(Pair(userInfo.response, userInfoCloudResponse)))
                }
                is EvroVioResponse.Error -> {
                    callback?.invoke(EvroVioResponse.Error(userInfo.error))
                }
            }

        }, forced)
    }

    fun getUserInfoCache(
        callback: (EvroVioResponse<*, *>) -> Unit
    ) {
        val cachedAccountInfo = AccountApi.getCachedAccountInfo()

        var forceCall = true
        // A non-zero settings value from ConnectLoginManager is the condition for answering from
        // the cache first.
        if (ConnectLoginManager.requireInstance().getSettingsLong() != 0.toLong()) {
            val cachedAccountInfoCloudResponse = AccountApi.getCachedAccountInfoCloudResponse()
            callback.invoke(
                EvroVioResponse.Success(
                    Pair(
                        cachedAccountInfo,
                        cachedAccountInfoCloudResponse
                    )
                )
            )
            forceCall = false
        }

        // getUserInfo runs in both cases with forced left false, and it gets the callback only
        // when no cached answer was given.
        getUserInfo(
            if (forceCall) callback else null
        )
    }

    fun getCredentials(
        callback: (EvroVioResponse<Credentials, EvroVioError>) -> Unit
    ) {

        // The same NotLoggedIn error covers a logged-out client, an empty JWT access token and a
        // missing user token.
        val connectError = EvroVioResponse.Error(EvroVioResponseError.NotLoggedIn)

        if (!AntimalwareClient.isLoggedIn()) {
            callback.invoke(
                connectError
            )
            return
        }

        if (AppSettings.isJwtEnabled) {
            // The token is fetched on Dispatchers.Default and delivered on Dispatchers.Main, so
            // this callback runs later on the main thread, while the other paths call it
            // synchronously on the caller's thread.
            CoroutineScope(Dispatchers.Default).launch {
                val result = try {
                    val accessToken = JwtLoginManager.getAccessToken()
                    if (accessToken.isNotEmpty()) {
                        EvroVioResponse.Success(Credentials.AccessToken(accessToken))
                    } else {
                        connectError
                    }
                } catch (e: CloudException.Unauthorized) {
                    // Unauthorized maps to WrongCredentials, and ServerFailure keeps its code and
                    // message inside ServerError.Other.
                    EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.WrongCredentials))
                } catch (e: CloudException.ServerFailure) {
                    EvroVioResponse.Error(
                        EvroVioResponseError.Server(
                            ServerError.Other(
                                code = e.code,
                                errorMessage = e.errorMessage
                            )
                        )
                    )
                }
                withContext(Dispatchers.Main) {
                    callback.invoke(result)
                }
            }
            return
        }

        // Without JWT, only a stored non-empty user token counts as credentials.
        val userToken = ConnectHelper.getUserToken()
        if (userToken.isNullOrEmpty()) {
            callback.invoke(
                connectError
            )
            return
        }

        callback.invoke(
            EvroVioResponse.Success(
                Credentials.UserToken(userToken)
            )
        )
    }

    fun getExtId2(): String? {
        return ConnectHelper.getExtId()
    }

    fun getDeviceId(): String? {
        return ConnectHelper.getDeviceId()
    }
}
