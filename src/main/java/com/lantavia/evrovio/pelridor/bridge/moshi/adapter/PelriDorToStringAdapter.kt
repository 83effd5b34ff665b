/*
 * Converts PelriDorAlert values to and from a flat JSON object with the keys "result",
 * "s_package", "timestamp" and "app_anomaly_type". Reading collects the fields in any order and
 * skips unknown keys, then maps the result string and the integer type through the companion
 * helpers. Writing maps them back the other way. Unknown values fall back to CLEAN and
 * TYPE_GENERIC, so a round trip can change them.
 */
package com.lantavia.evrovio.pelridor.bridge.moshi.adapter

import com.lantavia.pelridor.sdk.commands.AlertStatusCode
import com.lantavia.pelridor.sdk.commands.AlertType
import com.lantavia.pelridor.sdk.commands.PelriDorAlert
import com.lantavia.evrovio.pelridor.internal.model.OPPelriDorScanResultStatus
import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import java.io.IOException

class PelriDorToStringAdapter : JsonAdapter<PelriDorAlert>(), OptionalMoshiAdapter {

	@FromJson
	@Throws(IOException::class)
	override fun fromJson(json: JsonReader): PelriDorAlert {
		// If a key is absent, its default stays: null package, type 0, timestamp 0 and null
		// result.
		var packageName: String? = null
		var threatType = 0
		var timestamp: Long = 0
		var scanResultStatus: String? = null
		json.beginObject()
		while (json.hasNext()) {
			when (json.nextName()) {
				"s_package" -> packageName = json.nextString()
				"app_anomaly_type" -> threatType = json.nextInt()
				"timestamp" -> timestamp = json.nextLong()
				"result" -> scanResultStatus = json.nextString()
				else -> json.skipValue()
			}
		}
		json.endObject()

		// The match ignores case, so "infected" becomes MALWARE, while null or "UNKNOWN" becomes
		// CLEAN.
		val alertStatusCode = getAlertStatusCodeFromScanResultStatus(scanResultStatus)

		val alertType = getAlertTypeFromCode(threatType)

		return PelriDorAlert(packageName, alertStatusCode, alertType, timestamp)
	}

	@ToJson
	@Throws(IOException::class)
	override fun toJson(writer: JsonWriter, value: PelriDorAlert?) {
		writer.beginObject()
		// A null value or a null code falls through to the CLEAN status.
		writer.name("result").value(getScanResultStatusFromAlertStatusCode(value?.code).name)
		writer.name("s_package").value(value?.packageName)
		writer.name("timestamp").value(value?.timestamp)
		writer.name("app_anomaly_type").value(value?.type?.code)
		writer.endObject()
	}

	companion object {

		/**
		 * This is the inverse of the next helper for MALWARE and PUA, and every other code,
		 * including null, maps to CLEAN.
		 */
		fun getScanResultStatusFromAlertStatusCode(alertStatusCode: AlertStatusCode?) = when (alertStatusCode) {
			AlertStatusCode.MALWARE -> OPPelriDorScanResultStatus.INFECTED
			AlertStatusCode.PUA -> OPPelriDorScanResultStatus.PUA
			else -> OPPelriDorScanResultStatus.CLEAN
		}

		/**
		 * "CLEAN" and every unmatched string give the same result, so the first branch only makes
		 * the case explicit.
		 */
		fun getAlertStatusCodeFromScanResultStatus(scanResultStatus: String?) = when {
			"CLEAN".equals(other = scanResultStatus, ignoreCase = true) -> AlertStatusCode.CLEAN
			"INFECTED".equals(other = scanResultStatus, ignoreCase = true) -> AlertStatusCode.MALWARE
			"PUA".equals(other = scanResultStatus, ignoreCase = true) -> AlertStatusCode.PUA
			else -> AlertStatusCode.CLEAN
		}

		/**
		 * The first AlertType whose code equals the integer wins. An unmatched integer becomes
		 * TYPE_GENERIC, so writing it back emits the generic code, not the original number.
		 */
		fun getAlertTypeFromCode(alertType: Int) = when {
			alertType == AlertType.TYPE_GENERIC.code -> AlertType.TYPE_GENERIC
			alertType == AlertType.TYPE_WEBVIEW.code -> AlertType.TYPE_WEBVIEW
			alertType == AlertType.TYPE_PHISHING_LOGIN.code -> AlertType.TYPE_PHISHING_LOGIN
			alertType == AlertType.TYPE_OVERLAY.code -> AlertType.TYPE_OVERLAY
			alertType == AlertType.TYPE_PAYMENT.code -> AlertType.TYPE_PAYMENT
			alertType == AlertType.TYPE_ADVERTISEMENT.code -> AlertType.TYPE_ADVERTISEMENT
			alertType == AlertType.TYPE_INVISIBLE_ACTIVITY.code -> AlertType.TYPE_INVISIBLE_ACTIVITY
			alertType == AlertType.TYPE_HIDDEN_FROM_LAUNCHER.code -> AlertType.TYPE_HIDDEN_FROM_LAUNCHER
			alertType == AlertType.TYPE_LAUNCHER_ICON_CHANGED.code -> AlertType.TYPE_LAUNCHER_ICON_CHANGED
			alertType == AlertType.TYPE_LAUNCHER_LABEL_CHANGED.code -> AlertType.TYPE_LAUNCHER_LABEL_CHANGED
			alertType == AlertType.TYPE_DANGEROUS_PERMISSION.code -> AlertType.TYPE_DANGEROUS_PERMISSION
			else -> AlertType.TYPE_GENERIC
		}
	}
}
