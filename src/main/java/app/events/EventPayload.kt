/*
 * Holds a raw JSON event payload; the empty companion allows companion extensions.
 */
package app.events

import org.json.JSONObject

class EventPayload(val payload: JSONObject) {
    companion object
}
