/*
 * Reacts to pushed app events: handleAppEvent reads the nested app_fields object and clears all
 * features when its event is device_removed or account_deleted, while payloads without app_fields
 * are logged and dropped.
 */
package app.events

import app.diagnostics.SdkLogger
import com.lantavia.evrovio.sdk.core.FeaturesManager
import org.json.JSONObject

internal object AppEventHandler {

    private fun getEventName(data: JSONObject): String {
        return data.optString("event") ?: ""
    }

    fun handleAppEvent(payload: JSONObject) {
        val appFields = payload.optJSONObject("app_fields")

        if (appFields == null) {
            SdkLogger.errorWithSdkTag("Event has not app fields: $payload. Aborting...")
            return
        }

        when (getEventName(appFields)) {
            "device_removed", "account_deleted" -> FeaturesManager.clearFeatures()
        }
    }

}
