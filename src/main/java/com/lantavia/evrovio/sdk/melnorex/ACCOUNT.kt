package com.lantavia.evrovio.sdk.melnorex

import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.Events

/**
 * Sealed, so every ACCOUNT event is declared in this file and a when over ACCOUNT can be
 * exhaustive without an else branch.
 */
sealed class ACCOUNT(): Events() {
    /**
     * Trigger this event on the account info change.
     * @see [getAccountInfo]
     */
    class EVT_ACCOUNT_INFO_CHANGED(val accountInfo: AccountInfo): ACCOUNT()

    /**
     * Trigger this event on the subscription status change.
     * @see [SubscriptionStatus]
     */
    class EVT_SUBSCRIPTION_CHANGED(
        val appId: String,
        val subscriptionResponse: EvroVioResponse<SubscriptionInfo, EvroVioError>,
        val status: SubscriptionStatus
    ): ACCOUNT()

    /**
     * Trigger this event when wrong credentials error occurs.
     * @param [reason] - details about the wrong credentials cause.
     * @see [WrongCredentialsReason]
     */
    class EVT_WRONG_CREDENTIALS(val reason: WrongCredentialsReason?): ACCOUNT()
}
