/*
 * Bridges Flutter method-channel cloud calls to ConnectApiService. resolveMethodCall maps the
 * method name to a ConnectApiMethods value and launches an IO coroutine in the caller's scope.
 * That coroutine reads host, service, method and params (plus doRest for the second variant) and
 * passes them to the service. The service callback gives the Result one answer: the body for 2xx
 * codes, an HTTP error for other codes, or an unknown-error reply when there is no response or an
 * exception occurs. The handler keeps no state; the scope passed in owns every coroutine it
 * starts.
 */
package app.commands

import com.lantavia.evrovio.datasource.services.commands.ConnectApiService
import com.lantavia.evrovio.model.error.EvrovioCommonErrorType
import com.lantavia.evrovio.model.method.commands.ConnectApiMethods
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class ConnectApiHandler(private val service: ConnectApiService) : ScopedMethodCallHandler {

    override fun resolveMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        externalScope: CoroutineScope,
    ): Boolean {
        // Only CLOUD_REQUEST and CLOUD_REQUEST_DO_REST start work; every other value returns false
        // without touching result.
        when (ConnectApiMethods.fromString(call.method)) {
            ConnectApiMethods.CLOUD_REQUEST -> externalScope.launch(Dispatchers.IO) {
                try {
                    // A missing or non-string argument becomes an empty string instead of failing,
                    // so a call with no host still reaches the service with host = "".
                    val host = call.argument<Any>("host") as? String ?: ""
                    val servicePath = call.argument<Any>("service") as? String ?: ""
                    val method = call.argument<Any>("method") as? String ?: ""
                    // A params map is converted to a JSONObject; if the value is missing or of
                    // another type, such as a list, an empty JSONObject is sent.
                    val params = (call.argument<Any>("params") as? Map<*, *>)?.let { JSONObject(it) } ?: JSONObject()

                    service.request(host, servicePath, method, params) { restResponse ->
                        DebugLogger.i(
                            "$PLUGIN_TAG cloudRequest",
                            "response code: ${restResponse?.httpResponseCode}, plainTextResponse: ${restResponse?.plainTextResponse}"
                        )
                        if (restResponse != null) {
                            val code = restResponse.httpResponseCode
                            // The range is inclusive: 200 or 204 answer with the plain-text body,
                            // or "" when it is null, while 301 or 404 answer with the HTTP error
                            // type and a message such as "HTTP error code 404".
                            if (code in 200..299) {
                                result.success(restResponse.plainTextResponse ?: "")
                            } else {
                                result.error(
                                    EvrovioCommonErrorType.HTTP.code,
                                    "HTTP error code $code",
                                    null
                                )
                            }
                        } else {
                            // A null response carries no code, so it is reported with the
                            // unknown-error type.
                            result.error(
                                EvrovioCommonErrorType.UNKNOWN_ERROR.code,
                                "Error code -152",
                                null
                            )
                        }
                    }
                } catch (e: Exception) {
                    DebugLogger.e("$PLUGIN_TAG cloudRequest", "error", e)
                    // If reading arguments or starting the request throws, the reply is sent from
                    // the Main dispatcher with the same unknown-error answer used for a null
                    // response.
                    externalScope.launch(Dispatchers.Main) {
                        result.error(EvrovioCommonErrorType.UNKNOWN_ERROR.code, "Error code -152", null)
                    }
                }
            }
            ConnectApiMethods.CLOUD_REQUEST_DO_REST -> externalScope.launch(Dispatchers.IO) {
                try {
                    val host = call.argument<Any>("host") as? String ?: ""
                    val servicePath = call.argument<Any>("service") as? String ?: ""
                    val method = call.argument<Any>("method") as? String ?: ""
                    val params = (call.argument<Any>("params") as? Map<*, *>)?.let { JSONObject(it) } ?: JSONObject()
                    // doRest is false when the argument is absent or is not a Boolean.
                    val doRest = call.argument<Any>("doRest") as? Boolean ?: false

                    service.requestDoRest(host, servicePath, method, params, doRest) { restResponse ->
                        // The result is delivered back on the main thread
                        externalScope.launch(Dispatchers.Main) {
                            DebugLogger.i(
                                "$PLUGIN_TAG cloudRequestDoRest",
                                "response code: ${restResponse?.httpResponseCode}, plainTextResponse: ${restResponse?.plainTextResponse}"
                            )
                            if (restResponse != null) {
                                val code = restResponse.httpResponseCode
                                if (code in 200..299) {
                                    result.success(restResponse.plainTextResponse ?: "")
                                } else {
                                    result.error(EvrovioCommonErrorType.HTTP.code, "HTTP error code $code", null)
                                }
                            } else {
                                result.error(EvrovioCommonErrorType.UNKNOWN_ERROR.code, "Error code -152", null)
                            }
                        }
                    }
                } catch (e: Exception) {
                    DebugLogger.e("$PLUGIN_TAG cloudRequestDoRest", "error", e)
                    externalScope.launch(Dispatchers.Main) {
                        result.error(EvrovioCommonErrorType.UNKNOWN_ERROR.code, "Error code -152", null)
                    }
                }
            }
            ConnectApiMethods.NOT_SUPPORTED -> return false
            else -> return false
        }
        // true only means the call was recognised and its work launched; the Result is answered
        // later from the coroutine or the service callback.
        return true
    }
}
