/*
 * Sends a batch of threats to the server's report_malware call and maps the reply to a success
 * flag or a typed error.
 */
package threat.report

import com.bd.android.shared.cloudcom.BdMelnoRex
import com.lantavia.evrovio.sdk.core.EvroVioError
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.ServerError
import connect.login.PdiBuilder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Utility class for reporting threats to the server
 */
object ThreatReporter {
    suspend fun reportThreats(threats: List<Threat>): EvroVioResponse<Boolean, out EvroVioError> {
        // Without a configured app ID nothing is sent; the ID also builds the PDI passed with the
        // request.
        val appId = EvroVioProvider.appId ?: return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId)

        val threatsJsonArray = JSONArray()
        threats.forEach { threat ->
            threatsJsonArray.put(threat.toJson())
        }
        // All threats go in one array under the threats key; an empty list still sends an empty
        // array.
        val threatsJsonObject = JSONObject().apply {
            put("threats", threatsJsonArray)
        }

        val melnoRex = BdMelnoRex()
        val bdcloudcresponse = melnoRex.request(
            "/connect/seccenter",
            "report_malware",
            threatsJsonObject,
            PdiBuilder.getPdi(appId)
        )

        bdcloudcresponse.httpResponseCode.run {
            // Any HTTP status other than 200, for example 500, ends the call with an Http error
            // carrying that code.
            if (this != 200) return EvroVioResponse.Error(EvroVioResponseError.Http(this))
        }
        bdcloudcresponse.jsonRpcResponse?.let { jsonResponse ->
            try {
                val result = jsonResponse.getJSONObject("result")

                // A status of 0 gives Success(true) and any other status Success(false); a missing
                // result or status throws JSONException and becomes a server error.
                return EvroVioResponse.Success(result.getInt("status") == 0)
            } catch (e: JSONException) {
                return EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
            }
        } ?: return EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
    }
}
