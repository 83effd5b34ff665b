package commands

import app.holder.ValueHolder
import org.json.JSONObject

/**
 * A remote command received by push: its name (e.g. "device_locate") and its parameters. It
 * holds the push's "app_fields" object, so it can travel as push data (EVT_PUSH_RECEIVED).
 */
class BdCommand(
    val name: String,
    val params: JSONObject,
    appFields: JSONObject,
) : ValueHolder(appFields)
