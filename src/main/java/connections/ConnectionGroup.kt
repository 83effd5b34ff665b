package connections

import org.json.JSONArray
import org.json.JSONObject

/**
 * The domains (or addresses) one app connected to, as sent in the traffic report.
 */
data class ConnectionGroup(
    val appName: String,
    val packageName: String,
    val domains: MutableList<String>
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("app_name", appName)
        put("package_name", packageName)
        put("domains", JSONArray(domains))
    }
}
