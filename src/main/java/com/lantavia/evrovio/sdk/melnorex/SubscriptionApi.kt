/*
 * Exposes subscription data held by SubscriptionManager to SDK callers as SubscriptionInfo
 * responses. Server checks go through checkSubscription. Its callback maps status codes to errors,
 * or reads cached values back through getCachedSubscription and getSubscription. A registered
 * StatusListener turns status changes into ACCOUNT.EVT_SUBSCRIPTION_CHANGED events after
 * refreshing feature state. getSubscriptionInfo, the full checkSubscription and syncSubscriptions
 * require ConnectHelper.isLoggedIn and otherwise report NotLoggedIn.
 */
package com.lantavia.evrovio.sdk.melnorex

import app.diagnostics.SdkLogger
import app.events.EventDispatcher
import com.bd.android.connect.subscriptions.SubscriptionManager
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.FeaturesManager
import com.lantavia.evrovio.sdk.core.ModulesManager
import com.lantavia.evrovio.sdk.core.ServerError
import connect.login.ConnectHelper

object SubscriptionApi : CloudSubscriptionInterface {

    /**
     * This needs a login and a configured appId. The check runs unforced with no service or device
     * ID, through the two-argument checkSubscription.
     */
    override fun getSubscriptionInfo(subscriptionResponse: (EvroVioResponse<SubscriptionInfo, EvroVioError>) -> Unit) {
        if (!ConnectHelper.isLoggedIn()) return subscriptionResponse.invoke(EvroVioResponse.Error(EvroVioResponseError.NotLoggedIn))

        EvroVioProvider.appId?.let {
            checkSubscription(it, subscriptionResponse)
        } ?: subscriptionResponse.invoke(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId))
    }

    /**
     * Returns null without consulting SubscriptionManager when no appId is configured.
     */
    fun getSubscription(): SubscriptionInfo? {
        return EvroVioProvider.appId?.let {
            getSubscription(it)
        }
    }

    /**
     * Returns null when there is no manager instance or no device merge token for fullAppId.
     * Otherwise it builds SubscriptionInfo from the manager's per-app getters.
     */
    fun getSubscription(fullAppId: String): SubscriptionInfo? {
        val subscriptionManager = SubscriptionManager.getInstance() ?: return null

        val subscription: SubscriptionInfo?

        with(subscriptionManager) {
            // The merge token is the presence test and is read again for bundleId. A null SKU or
            // signature becomes an empty string, the same as Metadata's defaults.
            subscription = if (this.getDeviceMergeToken(fullAppId) != null) {
                // The manager's getters are named after other fields than the ones they read:
                // licence profile = service_id, holder = bundle_friendly_name, message = type,
                // key = life_cycle, source = commercial_id, flags = active_slots, state = slots,
                // version = countable, access level = devices, status = days left, level = total
                // days, server time = end_date, value = last update.
                SubscriptionInfo(
                    serviceId = getLicenseProfile(fullAppId),
                    bundleId = getDeviceMergeToken(fullAppId),
                    appId = fullAppId,
                    bundleName = getLicenseHolder(fullAppId),
                    type = getLicenseMessage(fullAppId),
                    planName = getProductName(fullAppId),
                    lifecycle = getLicenseKey(fullAppId),
                    commercialId = getLicenseSource(fullAppId),
                    activeSlots = getLicenseFlags(fullAppId),
                    totalSlots = getLicenseState(fullAppId),
                    countable = getLicenseVersion(fullAppId),
                    totalDevices = getAccessLevel(fullAppId),
                    daysLeft = getLicenseStatus(fullAppId),
                    daysTotal = getLicenseLevel(fullAppId),
                    expiryDate = getExpirationDate(fullAppId),
                    endDate = getServerTime(fullAppId),
                    lastUpdate = getLicenseValue(fullAppId),
                    appParams = AppParams(getActivationCode(fullAppId)),
                    metadata = Metadata(
                        getLicenseType(fullAppId),
                        getLicenseExpiry(fullAppId),
                        getLicenseSku(fullAppId) ?: "",
                        getAutoRenew(fullAppId),
                        getLicenseStartTime(fullAppId),
                        getLicenseSignature(fullAppId) ?: ""
                    ),
                    features = getLicenseFeatures(fullAppId),
                    lastUpdatedTimestamp = getLastCheckTime(fullAppId)
                )
            } else {
                null
            }
        }
        return subscription
    }

    /**
     * One listener instance is kept in a field, so unregister passes removeListener the same
     * object that register added.
     */
    private val mSubscriptionStatusObserver = SubscriptionManager.StatusListener { status, appId ->
        onSubscriptionStatusChanged(status, appId)
    }

    /**
     * Each status yields both a response and a SubscriptionStatus. For example, 2003 gives
     * NoAvailableSlots with NO_SLOTS. Any code outside the four listed becomes a ServerError
     * through EvroVioError.getServerError, with NOT_ACTIVE.
     */
    private fun onSubscriptionStatusChanged(status: Int, appId: String?) {
        SdkLogger.verboseWithSdkTag("Subscription Status Changed for appID: $appId with status: $status")
        var subscriptionState: EvroVioResponse<SubscriptionInfo, EvroVioError>
        var subscriptionStatus: SubscriptionStatus
        when (status) {
            2000 -> {
                // Requires a non-null appId, both here and at dispatch. A 2000 status with no
                // cached merge token still reports NoSubscription, while the status stays ACTIVE.
                getSubscription(appId!!)?.run {
                    subscriptionState = EvroVioResponse.Success(this)
                } ?: run {
                    subscriptionState = EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.NoSubscription))
                }
                subscriptionStatus = SubscriptionStatus.ACTIVE
            }
            2002 -> {
                subscriptionState =
                    EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.NoSubscription))
                subscriptionStatus = SubscriptionStatus.NOT_ACTIVE
            }
            2005 -> {
                subscriptionState =
                    EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.DuplicatedSubscriptionCheck))
                subscriptionStatus = SubscriptionStatus.DUPLICATED_CHECK
            }
            2003 -> {
                subscriptionState =
                    EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.NoAvailableSlots))
                subscriptionStatus = SubscriptionStatus.NO_SLOTS
            }
            else -> {
                subscriptionState = EvroVioResponse.Error(
                    EvroVioResponseError.Server(
                        EvroVioError.getServerError(
                            status
                        )
                    )
                )
                subscriptionStatus = SubscriptionStatus.NOT_ACTIVE
            }
        }
        // Feature state is refreshed on every status, including errors, before the event is
        // dispatched.
        FeaturesManager.updateFeaturesState()
        EventDispatcher.dispatch(
            ACCOUNT.EVT_SUBSCRIPTION_CHANGED(appId!!, subscriptionState, subscriptionStatus)
        )
    }

    fun registerSubscriptionStatusObserver() {
        SdkLogger.verboseWithSdkTag("Registering subscription status observer")
        // Pair this with unregisterSubscriptionStatusObserver, which removes the same stored
        // listener.
        SubscriptionManager.getInstance().addListener(mSubscriptionStatusObserver)
    }

    fun unregisterSubscriptionStatusObserver() {
        SubscriptionManager.getInstance().removeListener(mSubscriptionStatusObserver)
    }

    /**
     * Returns an empty list when the manager has no features for the app.
     */
    fun getSubscriptionFeatures(fullAppId: String): List<String> {
        return SubscriptionManager.getInstance().getLicenseFeatures(fullAppId)
            ?: emptyList()
    }

    /**
     * When a subscription is cached, the response is sent first and then push receiver
     * registration is requested for fullAppId. A null callback still triggers that request. With
     * nothing cached, it reports NoSubscription and skips the push step.
     */
    fun getCachedSubscription(
        fullAppId: String,
        subscriptionResponse: ((EvroVioResponse<SubscriptionInfo, EvroVioError>) -> Unit)?
    ) {
        getSubscription(fullAppId)?.let {
            subscriptionResponse?.invoke(EvroVioResponse.Success(it))
            ModulesManager.sendRegisterPushReceiver(fullAppId)
        } ?: run {
            subscriptionResponse?.invoke(EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.NoSubscription)))
        }
    }

    fun checkSubscription(
        fullAppId: String,
        subscriptionResponse: (EvroVioResponse<SubscriptionInfo, EvroVioError>) -> Unit
    ) {
        checkSubscription(
            false,
            fullAppId,
            subscriptionResponse,
            null
        )
    }

    /**
     * bForce, serviceId and deviceId are passed through to the manager call chosen below. The
     * callback may be null, in which case results are dropped but a cached success still triggers
     * push registration.
     */
    fun checkSubscription(
        bForce: Boolean, fullAppId: String, subscriptionResponse: ((
            EvroVioResponse<SubscriptionInfo, EvroVioError>
        ) -> Unit)?, serviceId: String? = null, deviceId: String? = null
    ) {
        if (!ConnectHelper.isLoggedIn()) { subscriptionResponse?.invoke(EvroVioResponse.Error(EvroVioResponseError.NotLoggedIn)); return }
        // 2000 valid, 2002 no subscription, 2003 no free slots, 2005 duplicated check
        val callback = SubscriptionManager.ResultCallback { status ->
            when (status) {
                2000 -> {
                    // A success is answered from the manager's cache, so the response is
                    // NoSubscription if no merge token is stored.
                    getCachedSubscription(fullAppId, subscriptionResponse)
                }
                2005 -> {
                    subscriptionResponse?.invoke(EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.DuplicatedSubscriptionCheck)))
                }
                2002 -> {
                    subscriptionResponse?.invoke(EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.NoSubscription)))
                }
                2003 -> {
                    subscriptionResponse?.invoke(EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.NoAvailableSlots)))
                }
                else -> {
                    // For other codes, a last check time above zero makes the cached subscription
                    // be served instead of the error. With a last check time of 0, the mapped
                    // ServerError is reported.
                    val hasPreviousLicense =
                        SubscriptionManager.getInstance().getLastCheckTime(fullAppId) > 0
                    if (hasPreviousLicense) {
                        getCachedSubscription(fullAppId, subscriptionResponse)
                    } else {
                        val serverError: ServerError = EvroVioError.getServerError(status)
                        subscriptionResponse?.invoke(
                            EvroVioResponse.Error(
                                EvroVioResponseError.Server(
                                    serverError
                                )
                            )
                        )
                    }
                }
            }
        }

        // Both IDs go to checkAllSubscriptions, and only serviceId goes to
        // checkSubscriptionWithSource. Only deviceId goes to checkAllSubscriptions with a null
        // service, and with neither ID the plain checkSubscription runs.
        if (serviceId != null && deviceId != null) {
            SubscriptionManager.getInstance()
                .checkAllSubscriptions(bForce, serviceId, callback, fullAppId, deviceId)
        } else {
            serviceId?.let {
                SubscriptionManager.getInstance()
                    .checkSubscriptionWithSource(bForce, it, callback, fullAppId)
            } ?: deviceId?.let {
                SubscriptionManager.getInstance()
                    .checkAllSubscriptions(bForce, null, callback, fullAppId, it)
            }
            ?: run { SubscriptionManager.getInstance().checkSubscription(bForce, callback, fullAppId) }
        }
    }

    /**
     * Success with Unit is returned as soon as resetAllLicenses returns. No status callback is
     * involved.
     */
    fun syncSubscriptions(): EvroVioResponse<Any, EvroVioError> {
        if (!ConnectHelper.isLoggedIn()) return EvroVioResponse.Error(EvroVioResponseError.NotLoggedIn)
        SubscriptionManager.getInstance().resetAllLicenses()
        return EvroVioResponse.Success(Unit)
    }
}
