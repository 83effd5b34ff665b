/*
 * Exposes the signed-in account to SDK callers: it fetches account info with a 24-hour cache,
 * lists context groups, switches context and forwards account changes as events. getAccountInfo
 * and getCachedAccountInfo both use the stored values read through the ConnectHelper functions; a
 * refresh only triggers a status check and then reads those values again. The observer registered
 * through registerAccountInfoObserver turns pushed changes into ACCOUNT.EVT_ACCOUNT_INFO_CHANGED
 * events until unregisterAccountInfoObserver removes the same instance. Every public request first
 * checks isLoggedIn and answers NotLoggedIn without any network call.
 */
package com.lantavia.evrovio.sdk.melnorex

import com.bd.android.shared.SharedUtils
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.ModulesManager
import com.lantavia.evrovio.sdk.core.ServerError
import com.lantavia.evrovio.sdk.core.TunnelBridge
import app.diagnostics.SdkLogger
import app.events.EventDispatcher
import connect.login.ConnectLoginMelnoRex
import connect.login.ConnectLoginManager
import connect.login.ContextGroup
import connect.login.ContextGroupRepository
import connect.login.ConnectHelper.getCommercialContractEmail
import connect.login.ConnectHelper.getCommercialContractPhone
import connect.login.ConnectHelper.getCommercialContractWebsite
import connect.login.ConnectHelper.getCustomerContactWebsite
import connect.login.ConnectHelper.getLastAccountInfoTimestamp
import connect.login.ConnectHelper.getOrganizationLevel
import connect.login.ConnectHelper.getOrganizationLogo
import connect.login.ConnectHelper.getOrganizationName
import connect.login.ConnectHelper.getProfileImageUrl
import connect.login.ConnectHelper.getProfileType
import connect.login.ConnectHelper.getProviderId
import connect.login.ConnectHelper.getUserInfoResponse
import connect.login.ConnectHelper.getUserMail
import connect.login.ConnectHelper.getUserName
import connect.login.ConnectHelper.getUserStatus
import connect.login.ConnectHelper.isLoggedIn
import observers.ObserverRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import time.Clock
import java.util.concurrent.TimeUnit

/**
 * A singleton, so the scope and the observer instance below are shared by every caller.
 */
object AccountApi {

    /**
     * Background scope for refreshes; callbacks are moved back to the main dispatcher before they
     * run.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Cached account info is served without a network check while the last refresh is less than
     * this many hours old.
     */
    private const val CACHE_TIME_HOURS = 24

    fun getAccountInfo(callback: ((result: EvroVioResponse<AccountInfo, EvroVioError>) -> Unit), forced: Boolean = false) {
        if (!isLoggedIn()) {
            callback.invoke(EvroVioResponse.Error(EvroVioResponseError.NotLoggedIn))
            return
        }

        // Read as a millisecond timestamp of the last account refresh; 0 marks that no refresh has
        // been stored.
        val lastUserInfo = ConnectLoginManager.requireInstance().getSettingsLong()
        val elapsedMillis = Clock.currentTimeMillis() - lastUserInfo
        // Example: 90,000,000 ms elapsed gives 25 hours, which is not below 24, so a refresh runs;
        // 82,800,000 ms gives 23 hours and returns the cache. toHours truncates, so 23h59m still
        // counts as 23.
        val elapsedHours = TimeUnit.MILLISECONDS.toHours(elapsedMillis)

        // forced = true skips the cache window and always runs the status check.
        if (elapsedHours < CACHE_TIME_HOURS && !forced) {
            callback.invoke(EvroVioResponse.Success(getCachedAccountInfo()))
            return
        }

        scope.launch {
            val result = ConnectLoginManager.requireInstance().checkLoginStatus()
            when {
                // On an OK answer the stored values are read again after the check and returned.
                ConnectLoginMelnoRex.isOkAnswer(result) -> {
                    withContext(Dispatchers.Main) {
                        callback.invoke(EvroVioResponse.Success(getCachedAccountInfo()))
                    }
                }
                // Any failed check still succeeds with the cache when a refresh timestamp exists,
                // so errors reach the caller only before the first stored refresh.
                lastUserInfo != 0L -> { // Send cached info if we have a cache
                    withContext(Dispatchers.Main) {
                        callback.invoke(EvroVioResponse.Success(getCachedAccountInfo()))
                    }
                }
                // HTTP error codes are passed on as they are; any other failure is mapped to a
                // ServerError using the result's code and error text.
                EvroVioError.isHttpErrorCode(result.code) -> {
                    withContext(Dispatchers.Main) {
                        callback.invoke(EvroVioResponse.Error(EvroVioResponseError.Http(result.code)))
                    }
                }
                else -> {
                    withContext(Dispatchers.Main) {
                        callback.invoke(EvroVioResponse.Error(EvroVioResponseError.Server(EvroVioError.getServerError(result.code, result.error))))
                    }
                }
            }
        }
    }

    /**
     * Built only from stored values, with no network call; the fifth field is always null here,
     * while the observer fills it with oldGroupType.
     */
    fun getCachedAccountInfo(): AccountInfo {
        return AccountInfo(
            getUserName(),
            getUserMail(),
            getProfileImageUrl(),
            getUserStatus(),
            null,
            getProfileType(),
            getProviderId(),
            getOrganizationName(),
            getCommercialContractWebsite(),
            getCommercialContractEmail(),
            getCommercialContractPhone(),
            getCustomerContactWebsite(),
            getOrganizationLogo(),
            getOrganizationLevel(),
            getLastAccountInfoTimestamp(),
            ContextGroupRepository.getGroups()
        )
    }

    fun getCachedAccountInfoCloudResponse(): String {
        // Returns an empty string when no user info response is stored.
        return getUserInfoResponse() ?: ""
    }

    /**
     * useCache and includeContextSubscription are passed unchanged to
     * ConnectLoginManager.getGroups.
     */
    fun getGroups(callback: (result: EvroVioResponse<List<ContextGroup>, EvroVioError>) -> Unit, useCache: Boolean = false, includeContextSubscription: Boolean = false) {
        if (!isLoggedIn()) {
            callback.invoke(EvroVioResponse.Error(EvroVioResponseError.NotLoggedIn))
            return
        }

        ConnectLoginManager.requireInstance().getGroups({
            // A null group array is treated as empty, and an empty result is reported as a
            // MissingGroups server error instead of an empty success.
            val groups = it?.toList() ?: listOf()
            if (groups.isEmpty()) {
                callback.invoke(EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.MissingGroups)))
                return@getGroups
            }
            callback.invoke(EvroVioResponse.Success(groups))
        }, useCache, includeContextSubscription)
    }

    /**
     * Combines the values pushed by the registry with the remaining stored fields and dispatches
     * them as an account-info-changed event.
     */
    private val mAccountInfoObserver = ObserverRegistry.Observer { newName, newEmail, newImageUrl, userStatus, oldGroupType, groups ->
        SdkLogger.verboseWithSdkTag("AccountInfo Changed: newName=$newName, newEmail=$newEmail, newImageUrl=$newImageUrl, userStatus=$userStatus, oldGroupType=$oldGroupType, groups=$groups")
        EventDispatcher.dispatch(
            ACCOUNT.EVT_ACCOUNT_INFO_CHANGED(
                AccountInfo(
                    newName,
                    newEmail,
                    newImageUrl,
                    userStatus,
                    oldGroupType,
                    getProfileType(),
                    getProviderId(),
                    getOrganizationName(),
                    getCommercialContractWebsite(),
                    getCommercialContractEmail(),
                    getCommercialContractPhone(),
                    getCustomerContactWebsite(),
                    getOrganizationLogo(),
                    getOrganizationLevel(),
                    getLastAccountInfoTimestamp(),
                    groups
                )
            )
        )
    }

    fun registerAccountInfoObserver() {
        SdkLogger.verboseWithSdkTag("Registering account info status observer")
        // Passes the same observer instance that unregisterAccountInfoObserver removes, so the two
        // calls pair up.
        ObserverRegistry.addObserver(mAccountInfoObserver)
    }

    /**
     * Switch the current context to a new context.
     */
    fun switchContext(contextId: String, callback: (result: EvroVioResponse<Unit, EvroVioError>) -> Unit) {
        if (!isLoggedIn()) {
            callback.invoke(EvroVioResponse.Error(EvroVioResponseError.NotLoggedIn))
            return
        }
        // The context switch starts only inside the disconnect callback, so the VPN is dealt with
        // first.
        TunnelBridge.disconnectFromVpnIfNecessary {
            ConnectLoginManager.requireInstance().switchContext(contextId) { result ->
                when {
                    // The caller's callback runs before the password sync flag is cleared and
                    // before the SwitchContextComplete module event is sent.
                    ConnectLoginMelnoRex.isSuccessCode(result) -> {
                        callback.invoke(EvroVioResponse.Success(Unit))
                        SharedUtils.setPasswordSync(false)
                        ModulesManager.sendEvent(ModulesManager.ModulesEvent.SwitchContextComplete)
                    }
                    EvroVioError.isHttpErrorCode(result) -> {
                        callback.invoke(EvroVioResponse.Error(EvroVioResponseError.Http(result)))
                    }
                    else -> {
                        // Codes that are neither success nor HTTP errors are mapped to a
                        // ServerError from the code alone.
                        callback.invoke(EvroVioResponse.Error(EvroVioResponseError.Server(EvroVioError.getServerError(result))))
                    }
                }
            }
        }
    }

    fun unregisterAccountInfoObserver() {
        SdkLogger.verboseWithSdkTag("Unregistering account info status observer")
        ObserverRegistry.removeObserver(mAccountInfoObserver)
    }
}
