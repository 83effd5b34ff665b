package devicecontrol

import app.cloud2.ErrorCodeHelper
import com.bd.android.shared.cloudcom.BdMelnoRex
import connect.login.PdiBuilder
import org.json.JSONException
import org.json.JSONObject

/**
 * Switches the subscription service on the device.
 *
 * This method sends a request to the backend to switch the device's service
 * to the specified [serviceId]. It requires a valid PDI for the given [appId].
 *
 * @param serviceId The unique identifier of the service to switch to.
 * @param appId The app identifier used to obtain the PDI.
 * @return An integer status code:
 *         - -160: PDI could not be retrieved.
 *         - -167: A JSONException occurred while building the request.
 *         - -159: The backend response or its HTTP code was null.
 *         - -1: The backend result carried no status.
 *         - Any other status code returned by the backend (e.g., HTTP error codes or custom status).
 */
fun switchService(
    serviceId: String,
    appId: String,
): Int {

    // Without a PDI no request is built at all.
    val pdi = PdiBuilder.getPdi(appId) ?: return -160

    val cloud = BdMelnoRex()
    val data = JSONObject()
    try {
        data.put("service_id", serviceId)
    } catch (e: JSONException) {

        return -167
    }

    val response = cloud.request(
        "connect/subscription",
        "switch_device_service",
        data,
        pdi,
    )
    val code: Int =
        response?.httpResponseCode ?: return -159

    // HTTP codes other than 200 are returned unchanged, in the same range as backend status
    // values.
    if (code != 200) {
        return code
    }

    // A 200 response with no result body is mapped by ErrorCodeHelper rather than counted as
    // success.
    val resultResponse = response.resultResponse
        ?: return ErrorCodeHelper.resolveErrorCode(response)

    // A result body without "status" yields -1.
    return resultResponse.optInt("status", -1)
}
