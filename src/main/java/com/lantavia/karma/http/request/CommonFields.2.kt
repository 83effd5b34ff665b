package com.lantavia.karma.http.request

import android.content.Context
import com.bd.android.connect.subscriptions.SubscriptionManager
import com.bd.android.shared.BDUtils
import com.bd.android.shared.SharedUtils
import connect.login.ConnectHelper
import org.json.JSONObject

/**
 * Returns "Android Go" when the associated package is installed as a system app,
 * otherwise "Android".
 *
 * @param context
 * @param packageName
 * @return the os type of the current build
 */
fun getOsType(context: Context, packageName: String): String {
    return if (SharedUtils.isAppInstalled(context, packageName) && SharedUtils.isSystemApp(context, packageName))
        "Android Go"
    else
        "Android"
}
/**
 * A missing activation code is reported as "invalid".
 */
fun getSubscriptionLevel(subscriptionManager: SubscriptionManager, appId: String): String = subscriptionManager.getActivationCode(appId) ?: "invalid"
fun getSubscriptionType(subscriptionType: String?, daysLeft: Int): String {
    // A daysLeft of zero or less marks the type invalid: "trial" with 0 days gives
    // "invalid_trial", and null gives "invalid".
    return if(daysLeft <= 0) subscriptionType?.let { "invalid_${subscriptionType}"} ?: "invalid"
    else subscriptionType ?: "invalid"
}
/**
 * Parses a JSON metadata string and includes all of its key:value pairs
 * as key:value pairs in a new Map, formatting the keys with a 'tm_' prefix.
 *
 * Returns an empty Map if retrieval/parsing fails.
 */
fun getTelemetryMetadataFields(): Map<String, Any?> {
  val metadataString = ConnectHelper.getTelemetryMetadata()
  return metadataString?.let {
    try {
      JSONObject(it).run {
        // Each top-level key gets the "tm_" prefix, so "os" becomes "tm_os". Values are kept as
        // get returns them.
        keys().asSequence().associate { "tm_$it" to get(it) }
      }
    } catch (e: Exception) {
      // A parse failure is logged and yields an empty map instead of throwing.
      BDUtils.logDebugError("CommonFields", "Failed to parse telemetry metadata. Error: ${e.message}")
      emptyMap()
    }
  } ?: emptyMap()

}
