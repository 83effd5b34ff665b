package push

import android.os.Bundle
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the event push out of a com.lantavia.fcm.intent.RECEIVE broadcast: PushBroadcaster puts
 * the push's "app_fields" object in the extras as JSON text, whose "event" names the event and
 * whose "event_params" object carries its fields (the same app_fields that
 * com.lantavia.evrovio.model.push.AppFields maps).
 */
object PayloadParser {
    /** Null when the extras hold no app_fields with an event. */
    @JvmStatic
    fun parse(extras: Bundle?): BroadcastPayload? {
        val appFieldsText = extras?.getString("app_fields") ?: return null
        val appFields = try {
            JSONObject(appFieldsText)
        } catch (e: JSONException) {
            return null
        }
        val event = appFields.optString("event")
        if (event.isEmpty()) return null
        return BroadcastPayload(event, appFields.optJSONObject("event_params") ?: JSONObject())
    }
}
