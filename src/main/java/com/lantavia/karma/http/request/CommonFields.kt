/*
 * Collects device, app and environment attributes into one shared record and exposes them as a
 * key/value map for requests. init must run first: it fills INSTANCE_COMMON_FIELDS, and until then
 * INSTANCE returns null. Each read of INSTANCE serializes that record with Gson, copies the JSON
 * into an ordered map, then adds telemetry metadata under tm_ keys. The top-level helpers derive
 * the OS type and subscription strings.
 */
package com.lantavia.karma.http.request

import android.content.Context
import android.os.Build
import com.bd.android.shared.BDUtils
import com.google.gson.Gson
import connect.login.ConnectHelper
import org.json.JSONObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import settings3.AppSettings
import java.util.LinkedHashMap
import java.util.Locale
import com.bd.android.connect.subscriptions.SubscriptionManager
import com.bd.android.shared.SharedUtils

data class CommonFields(
    @Expose
    @SerializedName("sensor_id")
    var sensorId: String? = null,
    @Expose
    @SerializedName("bundle_id")
    var bundleId: String? = null,
    @Expose
    @SerializedName("bd_display_name")
    var bdDisplayName: String? = null,
    @Expose
    @SerializedName("app_context")
    var appContext: String? = null,
    @Expose
    @SerializedName("install_source")
    var installSource: String? = null,
    @Expose
    @SerializedName("api_key")
    var xApiKey: String = "<API_KEY>",
    @Expose
    @SerializedName("jwt_status")
    var jwtStatus: Boolean? = null,
    @Expose
    @SerializedName("bd_locale")
    var bdLocale: String = BDUtils.getNonNullLocaleDevice(false),
    @Expose
    @SerializedName("os_version")
    var osVersion: String = Build.VERSION.RELEASE,
    @Expose
    @SerializedName("os_type")
    var osType: String? = null,
    @Expose
    @SerializedName("device_manufacturer")
    var deviceManufacturer: String = Build.MANUFACTURER,
    @Expose
    @SerializedName("device_type")
    var deviceType: String = Build.MODEL,
    @Expose
    @SerializedName("os_build")
    var osBuild: String = Build.ID,
    @Expose
    @SerializedName("device_class")
    var deviceClass: String,
    @Expose
    @SerializedName("hw_device_id")
    var hwDeviceId: String,
    @Expose
    @SerializedName("anon_id")
    var anonId: String,
    @Expose
    @SerializedName("cpu_model")
    var cpuModel: String? = null,
    @Expose
    @SerializedName("machine_architecture")
    var machineArchitecture: String? = null,
    @Expose
    @SerializedName("ram_size")
    var ramSize: String? = null,
    @Expose
    @SerializedName("is_staging")
    var isStaging: Boolean = IS_STAGING
) {

  companion object {

    /**
     * Read once, when the companion object is first used, and then used as the default for
     * isStaging in every later construction.
     */
    internal var IS_STAGING = BDUtils.isVerboseLoggingEnabled()

    private const val GMAIL_GO_PACKAGE_NAME = "com.google.android.gm.lite"
    const val ANDROID_OS_TYPE = "Android"
    const val ANDROID_GO_OS_TYPE = "Android Go"
    /**
     * Replaced on every init call, and never cleared by the code shown.
     */
    var INSTANCE_COMMON_FIELDS: CommonFields? = null

    /**
     * The default Gson instance leaves out null properties, so keys such as cpu_model appear only
     * when a value was set.
     */
    private fun toJSONObject(fields: CommonFields): JSONObject {
      val gson = Gson()
      val jsonStr = gson.toJson(fields)
      return JSONObject(jsonStr)
    }

    /**
     * Gives null for null input, and otherwise copies the keys in the JSONObject's iteration order
     * into a LinkedHashMap.
     */
    private fun toMap(json: JSONObject?): MutableMap<String, Any?>? {
      if (json == null) return null
      val map: MutableMap<String, Any?> = LinkedHashMap()
      val keys = json.keys()
      while (keys.hasNext()) {
        val key = keys.next()
        val value = json[key]
        map[key] = value
      }
      return map
    }

    /**
     * Builds a fresh record from the context and overwrites any earlier one, so later reads of
     * INSTANCE reflect the latest call.
     */
    fun init(context: Context, bdDisplayName: String, appContext: String?) {
      context.run {
        val deviceType = BDUtils.getDeviceType(this)
        // Locale.ENGLISH keeps the uppercased ID the same whatever the device locale is.
        val anonId = BDUtils.getDeviceIDmd5(this, false).uppercase(Locale.ENGLISH)
        val hwDeviceId = BDUtils.getDeviceIDmd5(this, false).uppercase(Locale.ENGLISH)
        val installSource = BDUtils.getInstallSource(this, packageName)
        val osType = getOsType(this, GMAIL_GO_PACKAGE_NAME)
        val sensorId = ConnectHelper.getDeviceId()
        val jwtStatus = AppSettings.isJwtEnabled
        INSTANCE_COMMON_FIELDS = CommonFields(
            sensorId = sensorId,
            bdDisplayName = bdDisplayName,
            appContext = appContext,
            installSource = installSource,
            jwtStatus = jwtStatus,
            deviceClass = deviceType,
            hwDeviceId = hwDeviceId,
            anonId = anonId,
            osType = osType
        )
      }
    }

    /**
     * Computed on each access, so every read returns a new map with current telemetry metadata. No
     * field key starts with tm_, so the added entries never replace a serialized field.
     */
    val INSTANCE: MutableMap<String, Any?>?
      get() {
        return toMap(
            INSTANCE_COMMON_FIELDS?.let { toJSONObject(it) }
        )?.apply {
          getTelemetryMetadataFields().forEach {
            this[it.key] = it.value
          }
        }
      }
  }
}

/**
 * Returns "Android Go" when the associated package is installed as a system app,
 * otherwise "Android".
 *
 * @param context
 * @param packageName
 * @return the os type of the current build
 */
fun getOsType(context: Context, packageName: String): String {
    // Both checks must pass: an installed package that is not a system app still gives "Android".
    return if (SharedUtils.isAppInstalled(context, packageName) && SharedUtils.isSystemApp(context, packageName))
        "Android Go"
    else
        "Android"
}
/**
 * A null activation code becomes the literal "invalid".
 */
fun getSubscriptionLevel(subscriptionManager: SubscriptionManager, appId: String): String = subscriptionManager.getActivationCode(appId) ?: "invalid"
fun getSubscriptionType(subscriptionType: String?, daysLeft: Int): String {
    // Examples: ("trial", 0) gives "invalid_trial", (null, -3) gives "invalid", ("trial", 5) gives
    // "trial", and (null, 5) gives "invalid".
    return if(daysLeft <= 0) subscriptionType?.let { "invalid_${subscriptionType}"} ?: "invalid"
    else subscriptionType ?: "invalid"
}
/**
 * Parses a JSON metadata string and includes all of its key:value pairs
 * as key:value pairs in a new Map, formatting the keys with a 'tm_' prefix.
 *
 * Returns an empty Map if retrieval/parsing fails.
 */
fun getTelemetryMetadataFields(): Map<String, Any?> {
  val metadataString = ConnectHelper.getTelemetryMetadata()
  return metadataString?.let {
    try {
      // For metadata {"a":1,"b":"x"}, the result is tm_a=1 and tm_b="x".
      JSONObject(it).run {
        keys().asSequence().associate { "tm_$it" to get(it) }
      }
    } catch (e: Exception) {
      BDUtils.logDebugError("CommonFields", "Failed to parse telemetry metadata. Error: ${e.message}")
      emptyMap()
    }
  } ?: emptyMap()

}
