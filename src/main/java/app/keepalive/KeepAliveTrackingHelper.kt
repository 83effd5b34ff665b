/*
 * Reports keep-alive pings and ping failures to an analytics tracker. A ping is sent as
 * "bd_product_keep_alive" carrying the tracker's app id. When there is no app id, the ping is
 * skipped and only a log line is written. A failure is wrapped in JSON, passed through the
 * tracker's parameter builder and sent as "m_feature_used".
 */
package app.keepalive

import analytics.AnalyticsTracker
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import org.json.JSONObject

internal class KeepAliveTrackingHelper(private val trackingService: AnalyticsTracker) {

    fun trackPingRequest() {
        DebugLogger.i(PLUGIN_TAG, "KeepAliveTrackingHelper - trackPingRequestCalled START")

        val appId = trackingService.getAppId()

        DebugLogger.i(PLUGIN_TAG, "KeepAliveTrackingHelper - trackPingRequestCalled START $appId")

        // Both null and empty app ids skip the event, so no ping is ever recorded without an app
        // id.
        if (!appId.isNullOrEmpty()) {
            trackingService.trackEvent(
                eventName = "bd_product_keep_alive",
                extra = mapOf("app_id" to appId)
            )
        } else {
            DebugLogger.i(PLUGIN_TAG, "KeepAliveTrackingHelper - failed trackPingRequestCalled: no appId is available")
        }
        DebugLogger.i(PLUGIN_TAG, "KeepAliveTrackingHelper - trackPingRequestCalled DONE")
    }

    fun trackPingError(errorCode: String) {
        DebugLogger.i(
            PLUGIN_TAG, "KeepAliveTrackingHelper - trackPingRequestError START"
        )

        // The error code becomes the only key of a JSON object. For example, "timeout" turns into
        // the string {"error":"timeout"}, which the builder receives as a parameter.
        val jsonObject = JSONObject().apply {
            put("error", errorCode)
        }
        val result = jsonObject.toString()

        val params = trackingService.buildEventParams(
            "engagement",
            "connect_ping",
            null,
            "ping",
            result,
            null,
            null,
            null
        )

        // Errors are sent with built params, unlike the ping, which sends a plain map.
        trackingService.trackEvent(
            eventName = "m_feature_used",
            extra = params
        )
        DebugLogger.i(
            PLUGIN_TAG, "KeepAliveTrackingHelper - trackPingRequestError DONE"
        )
    }
}
