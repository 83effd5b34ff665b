package push

import org.json.JSONObject

/** A Connect event push as the local broadcast carries it: the event type and its params. */
class BroadcastPayload(val eventType: String, val params: JSONObject) {
    override fun toString(): String = "BroadcastPayload(eventType=$eventType, params=$params)"
}
