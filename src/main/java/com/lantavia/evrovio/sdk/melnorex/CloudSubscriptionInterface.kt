package com.lantavia.evrovio.sdk.melnorex

import com.lantavia.evrovio.sdk.core.EvroVioResponse

interface CloudSubscriptionInterface {
    /**
     * The result arrives only through the callback. Nothing is returned directly.
     */
    fun getSubscriptionInfo(subscriptionResponse: (EvroVioResponse<*, *>) -> Unit)

}
