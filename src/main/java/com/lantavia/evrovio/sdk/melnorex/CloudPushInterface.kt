/*
 * Declares handling of a push payload given as a JSONObject. Implementations may throw
 * JSONException.
 */
package com.lantavia.evrovio.sdk.melnorex

import org.json.JSONException
import org.json.JSONObject

interface CloudPushInterface {
    @Throws(JSONException::class)
    fun handlePush(payload: JSONObject)
}
