/*
 * Fetches three security-center reports from a cloud endpoint and turns each reply into a typed
 * success or error result. Every fetch builds a JSON parameter object, reads the app id and device
 * id from EvroVioProvider, and sends a request to "/connect/seccenter" through a fresh BdMelnoRex
 * with a PDI built from the app id. The reply is handled the same way each time: HTTP 200 with a
 * readable "result" becomes Success, any other code becomes an Http error, an unreadable body
 * becomes an unknown server error, and a missing app id or a null reply becomes an
 * InvalidConfiguration.AppId error.
 */
package app.firewall

import app.evrovio.parseDateMillis
import com.bd.android.shared.cloudcom.BdMelnoRex
import com.bd.android.shared.cloudcom.BdMelnoRexResponse
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.EvroVioResponseError
import com.lantavia.evrovio.sdk.core.ServerError
import com.lantavia.webprotectiondns.sdk.commands.FentaRelError
import connect.login.PdiBuilder
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// The common errors are handed to the web protection callbacks, typed with FentaRelError.
@Suppress("UNCHECKED_CAST")
object CloudReportClient {

    /**
     * Returns the default zone's offset from UTC in milliseconds at the current instant, so
     * daylight saving in force right now is included; for example, a zone at UTC+2 gives 7200000.
     */
    fun getTimezoneOffset(): Int {
        val tz = DateTimeZone.getDefault()
        return tz.getOffset(DateTime.now().millis)
    }

    /**
     * Passes both date strings to the server unchanged, alongside the local offset and the device
     * id.
     */
    suspend fun fetchScanReport(fromDate: String, toDate: String): EvroVioResponse<JSONObject, FentaRelError> {
        val tzOffset = getTimezoneOffset()

        val params = JSONObject().apply {
            put("from_date", fromDate)
            put("to_date", toDate)
            put("offset", tzOffset)
            put("device_id", EvroVioProvider.deviceId)
        }

        // Stays null when there is no app id, which leads to the AppId error at the end.
        var response: BdMelnoRexResponse? = null
        val bdMelnoRex = BdMelnoRex()

        val appId = EvroVioProvider.appId
        if (appId != null) {
            response = bdMelnoRex.request(
                "/connect/seccenter",
                "retrieve_scan_report",
                params,
                PdiBuilder.getPdi(appId))

            // A null reply falls through to the AppId error as well, not to a network error.
            if (response != null) {
                val httpResponseCode = response.httpResponseCode
                if (httpResponseCode == 200) {
                    val jsonResponse = response.jsonRpcResponse
                    // A null body is swapped for an empty object, so a missing body and a missing
                    // or non-object "result" both throw JSONException and end as an unknown server
                    // error.
                    val result: JSONObject = try {
                        (jsonResponse ?: JSONObject()).getJSONObject("result")
                    } catch (e: JSONException) {
                        return EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError) as EvroVioResponseError<FentaRelError>)
                    }
                    // The result is wrapped again under "result" in a new object, so callers read
                    // the same key from every fetch.
                    return EvroVioResponse.Success(JSONObject().apply {
                        put("result", result)
                    })
                } else {
                    // Any status other than 200, redirects included, is reported with its numeric
                    // code.
                    return EvroVioResponse.Error(EvroVioResponseError.Http(httpResponseCode) as EvroVioResponseError<FentaRelError>)
                }
            }
        }

        return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId as EvroVioResponseError<FentaRelError>)
    }

    /**
     * Unlike fetchScanReport, the dates are converted to epoch milliseconds before sending, and a
     * date that is null or fails to parse as "yyyy-MM-dd" is simply left out of the request.
     */
    suspend fun fetchThreats(count: Int, fromDate: String?, toDate: String?): EvroVioResponse<JSONObject, FentaRelError> {

        val params = JSONObject().apply {
            if (fromDate != null) {
                // runCatching swallows any parse exception, so a bad date never fails the call.
                val fromDateMillis = runCatching { fromDate.parseDateMillis("yyyy-MM-dd") }.getOrNull()
                if (fromDateMillis != null) {
                    put("from_date", fromDateMillis.toLong())
                }
            }
            if (toDate != null) {
                // For example, a to_date that parses to midnight of a day becomes midnight of the
                // next day, 86400000 ms later.
                val toDateMillis = runCatching { toDate.parseDateMillis("yyyy-MM-dd") }.getOrNull()
                if (toDateMillis != null) {
                        // one day later, so the end date itself is included
                        put("to_date", (toDateMillis.toLong() + 86400000))
                }
            }
            put("count", count)
            put("device_id", EvroVioProvider.deviceId)
            // Results are limited to threats whose object type is "host".
            put("object_type", "host")
        }

        var response: BdMelnoRexResponse?
        val bdMelnoRex = BdMelnoRex()

        val appId = EvroVioProvider.appId
        if (appId != null) {
            response = bdMelnoRex.request(
                "/connect/seccenter",
                "get_threats_v2",
                params,
                PdiBuilder.getPdi(appId))

            if (response != null) {
                val httpResponseCode = response.httpResponseCode
                if (httpResponseCode == 200) {
                    val jsonResponse = response.jsonRpcResponse
                    // Here "result" must be a JSON array; an object or a missing key ends as an
                    // unknown server error.
                    val result: JSONArray = try {
                        (jsonResponse ?: JSONObject()).getJSONArray("result")
                    } catch (e: JSONException) {
                        return EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError) as EvroVioResponseError<FentaRelError>)
                    }
                    return EvroVioResponse.Success(JSONObject().apply {
                        put("result", result)
                    })
                } else {
                    return EvroVioResponse.Error(EvroVioResponseError.Http(httpResponseCode) as EvroVioResponseError<FentaRelError>)
                }
            }
        }

        return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId as EvroVioResponseError<FentaRelError>)
    }

    /**
     * Sends a single date string with the local offset and a limit, and unlike the other two
     * fetches includes no device id.
     */
    suspend fun fetchTopCategories(limit: Int, date: String): EvroVioResponse<JSONObject, FentaRelError> {
        val tzOffset = getTimezoneOffset()

        val params = JSONObject().apply {
            put("date", date)
            put("offset", tzOffset)
            put("limit", limit)
        }

        var response: BdMelnoRexResponse?
        val bdMelnoRex = BdMelnoRex()

        val appId = EvroVioProvider.appId
        if (appId != null) {
            response = bdMelnoRex.request(
                "/connect/seccenter",
                "list_top_categories",
                params,
                PdiBuilder.getPdi(appId))

            if (response != null) {
                val httpResponseCode = response.httpResponseCode
                if (httpResponseCode == 200) {
                    val jsonResponse = response.jsonRpcResponse
                    val result: JSONArray = try {
                        (jsonResponse ?: JSONObject()).getJSONArray("result")
                    } catch (e: JSONException) {
                        return EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError) as EvroVioResponseError<FentaRelError>)
                    }
                    return EvroVioResponse.Success(JSONObject().apply {
                        put("result", result)
                    })
                } else {
                    return EvroVioResponse.Error(EvroVioResponseError.Http(httpResponseCode) as EvroVioResponseError<FentaRelError>)
                }
            }
        }

        return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId as EvroVioResponseError<FentaRelError>)
    }
}
