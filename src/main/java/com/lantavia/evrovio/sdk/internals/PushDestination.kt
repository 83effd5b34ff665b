/*
 * A push registration target, where a null pushType leaves routing to the "all" rule.
 */
package com.lantavia.evrovio.sdk.internals

data class PushDestination(val appId: String?, val deviceId: String?, val pushType: PushType? = null)
