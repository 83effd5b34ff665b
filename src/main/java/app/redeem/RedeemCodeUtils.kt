/*
 * Redeems a subscription code at the connect/subscription redeem endpoint and turns the reply into
 * an integer code inside an ApiResponse. redeemCode trims and optionally validates the code,
 * builds a JSON payload, sends it with the app's PDI through sendRedeemRequest, and maps the reply
 * with toRedeemResultCode. When the code is accepted, the behaviour decides what follows: verify
 * and dry-run check hasSubscriptionForApp, dry-run then redeems again for real, and apply hands
 * off to SubscriptionManager's subscription check.
 */
package app.redeem

import api.ApiResponse
import app.cloud2.ConnectPreferences
import app.cloud2.ErrorCodeHelper
import com.bd.android.connect.subscriptions.SubscriptionManager
import com.bd.android.shared.cloudcom.BdMelnoRex
import com.bd.android.shared.cloudcom.BdMelnoRexResponse
import connect.login.ConnectHelper
import connect.login.ConnectLoginMelnoRex
import connect.login.PdiBuilder
import java.util.Locale
import java.util.regex.Pattern
import kotlin.NoWhenBranchMatchedException
import org.json.JSONException
import org.json.JSONObject

/**
 * Maps the redeem response to a result code: 3005 on success, 3000-3003 when the code was rejected.
 */
fun toRedeemResultCode(response: BdMelnoRexResponse?): Int {
    // A null response gives -159, and any non-200 HTTP status is returned as the code itself, so
    // 404 stays 404.
    when (response?.httpResponseCode) {
        200 -> {
            val responseResult = response.resultResponse
                ?: return ErrorCodeHelper.resolveErrorCode(response)

            // A missing status reads as -1 and falls into the rejected branch. For example, status
            // 1 with reason ALREADY_USED gives 3001, and an unknown reason gives 3000.
            return if (responseResult.optInt("status", -1) == 0) {
                3005
            } else {
                when (responseResult.optString("reason")) {
                    "ALREADY_USED" -> 3001
                    "PARAMS_OR_TYPE_DO_NOT_MATCH" -> 3002
                    "EXISTING_SUBSCRIPTION_BETTER" -> 3003
                    else -> 3000
                }
            }
        }
        null -> return -159
        else -> return response.httpResponseCode
    }
}

fun hasSubscriptionForApp(result: JSONObject, appId: String): Boolean {
    val array = when {
        // When both keys exist, subscriptions wins, and a present but non-array value returns
        // false without falling back to data.
        result.has("subscriptions") -> result.optJSONArray("subscriptions") ?: return false
        result.has("data") -> {
            result.optJSONObject("data")?.optJSONArray("applications") ?: return false
        }
        else -> return false
    }
    for (i in 0 until array.length()) {
        if (appId == array.optJSONObject(i)?.optString("app_id")) {
            return true
        }
    }
    return false
}

fun sendRedeemRequest(payload: JSONObject, connectSource: JSONObject): BdMelnoRexResponse {
    return BdMelnoRex().request("connect/subscription", "redeem", payload, connectSource)
}

fun redeemCode(initialCode: String,
               appId: String,
               behaviour: RedeemBehaviour,
               localValidator: Pattern? = null): ApiResponse {
    val purgedCode = initialCode.trim()
    // The pattern is matched against the trimmed code before it is upper-cased, so it must accept
    // the caller's original case.
    if (localValidator != null && !localValidator.matcher(purgedCode).matches()) {
        return ApiResponse().apply { code = 3000 }
    }
    val pdi = PdiBuilder.getPdi(appId) ?: return ApiResponse().apply { code = -159 }

    val json = JSONObject()
    try {
        json.put("redeem_code", purgedCode.uppercase(Locale.ENGLISH))
        // Both dry-run behaviours send dry_run as true, while apply leaves the key out.
        if (behaviour != RedeemBehaviour.ApplyBehaviour) {
            json.put(
                "dry_run",
                behaviour != RedeemBehaviour.ApplyBehaviour
            )
        }
    } catch (je: JSONException) {
        return ApiResponse().apply { code = -167 }
    }

    val response = sendRedeemRequest(json, pdi)
    var resultCode = toRedeemResultCode(response)

    // 3005: the server accepted the code
    if (resultCode == 3005) {
        resultCode = when (behaviour) {
            RedeemBehaviour.VerifyBehaviour, RedeemBehaviour.DryRunBehaviour -> {
                // The !! holds because toRedeemResultCode only yields 3005 when resultResponse is
                // non-null.
                if (hasSubscriptionForApp(response.resultResponse!!, appId)) {
                    when (behaviour) {
                        RedeemBehaviour.DryRunBehaviour -> {
                            // The second call uses ApplyBehaviour with no validator, and its code
                            // replaces 3005, so a failing apply shows up here.
                            redeemCode(purgedCode,
                                appId,
                                RedeemBehaviour.ApplyBehaviour,
                                null).code
                        }
                        RedeemBehaviour.VerifyBehaviour -> 3005
                        else -> throw NoWhenBranchMatchedException()
                    }
                } else {
                    // accepted, but no subscription for this app
                    3004
                }
            }
            RedeemBehaviour.ApplyBehaviour -> {
                // the subscription check is skipped for the management app
                if (!ConnectPreferences.isManagementApp()) {
                    val serviceId = response.resultResponse?.optString("service_id")
                    if (SubscriptionManager.getInstance()
                            .getLicenseMessage(appId) == "trial"
                    ) {
                        val compare = serviceId?.isNotEmpty()
                        SubscriptionManager.getInstance()
                            .compareValues(serviceId, appId)
                    }
                    // Whatever performSubscriptionCheck returns becomes the result code.
                    SubscriptionManager.getInstance().performSubscriptionCheck(
                        appId, serviceId, ConnectHelper.getDeviceId())
                } else {
                    3005
                }
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    // The response body is included only for a success HTTP status; otherwise just the code is
    // returned.
    if (ConnectLoginMelnoRex.isSuccessCode(response?.httpResponseCode)) {
        return ApiResponse(response.resultResponse.toString()).apply { code = resultCode }
    }

    return ApiResponse().apply { code = resultCode }
}
