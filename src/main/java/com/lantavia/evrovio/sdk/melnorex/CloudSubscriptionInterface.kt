/*
 * Declares fetching subscription info. Its callback's response is typed with SubscriptionInfo and
 * EvroVioError rather than wildcards.
 */
package com.lantavia.evrovio.sdk.melnorex

import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioResponse

interface CloudSubscriptionInterface {
    fun getSubscriptionInfo(subscriptionResponse: (EvroVioResponse<SubscriptionInfo, EvroVioError>) -> Unit)

}
