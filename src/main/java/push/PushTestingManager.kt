/*
 * Keeps push events in memory for tests while enabled is set, and is fed the raw payload from
 * broadcastPush. Each stored event holds the payload's app_fields object along with an id and a
 * timestamp taken from it. Payloads without app_fields are only logged as errors.
 */
package push

import com.bd.android.shared.BDUtils
import org.json.JSONObject

internal object PushTestingManager {

    internal var enabled = false
    internal val events = mutableListOf<PushEvent>()

    data class PushEvent(val id: String, val timestamp: Long, val appFields: JSONObject)

    @JvmStatic
    internal fun recordEvent(content: JSONObject) {
        if (!enabled) return

        val appFields = content.optJSONObject("app_fields")
        if (appFields == null) {
            BDUtils.logDebugError("PushTestingManager", "Error processing event for testing:$content")
        } else {
            val eventId: String
            val timestamp: Long
            val topic = appFields.optString("topic")
            // Notification pushes take their id from notification_params.notification_subtype and
            // are skipped with an error log if that object is missing; other topics use the event
            // field. Through the opt calls, missing strings become empty and a missing timestamp
            // becomes 0.
            if (topic == "notification") {
                val notificationParams = appFields.optJSONObject("notification_params")
                if (notificationParams != null) {
                    eventId = notificationParams.optString("notification_subtype")
                    timestamp = appFields.optLong("timestamp")
                    events.add(PushEvent(eventId, timestamp, appFields))
                } else {
                    BDUtils.logDebugError(
                        "PushTestingManager", "Error processing notification event for testing:$content"
                    )
                }
            } else {
                eventId = appFields.optString("event")
                timestamp = appFields.optLong("timestamp")
                events.add(PushEvent(eventId, timestamp, appFields))
            }
        }
    }
}
