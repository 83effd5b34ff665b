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
     * Read once as the default of isStaging when an instance is built; changing it later does not
     * update an existing instance.
     */
    internal var IS_STAGING = BDUtils.isVerboseLoggingEnabled()

    private const val GMAIL_GO_PACKAGE_NAME = "com.google.android.gm.lite"
    const val ANDROID_OS_TYPE = "Android"
    const val ANDROID_GO_OS_TYPE = "Android Go"
    var INSTANCE_COMMON_FIELDS: CommonFields? = null

    private fun toJSONObject(fields: CommonFields): JSONObject {
      val gson = Gson()
      // A default Gson instance leaves out null properties, so unset optional fields are missing
      // from the map rather than present as null.
      val jsonStr = gson.toJson(fields)
      return JSONObject(jsonStr)
    }

    private fun toMap(json: JSONObject?): MutableMap<String, Any?>? {
      if (json == null) return null
      // LinkedHashMap keeps the order in which the JSON keys are iterated.
      val map: MutableMap<String, Any?> = LinkedHashMap()
      val keys = json.keys()
      while (keys.hasNext()) {
        val key = keys.next()
        val value = json[key]
        map[key] = value
      }
      return map
    }

    fun init(context: Context, bdDisplayName: String, appContext: String?) {
      context.run {
        val deviceType = BDUtils.getDeviceType(this)
        val anonId = BDUtils.getDeviceIDmd5(this, false).toUpperCase(Locale.ENGLISH)
        val hwDeviceId = BDUtils.getDeviceIDmd5(this, false).toUpperCase(Locale.ENGLISH)
        val installSource = BDUtils.getInstallSource(this, packageName)
        val osType = getOsType(this, GMAIL_GO_PACKAGE_NAME)
        val sensorId = ConnectHelper.getDeviceId()
        val jwtStatus = AppSettings.isJwtEnabled
        // Each call replaces the previous instance entirely.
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
     * Stays null until init() has run. Each read builds a fresh map from the current instance, so
     * later changes to its fields show up on the next read.
     */
    val INSTANCE: MutableMap<String, Any?>?
      get() {
        return toMap(
            INSTANCE_COMMON_FIELDS?.let { toJSONObject(it) }
        )?.apply {
          // Applied after the serialized fields, so a metadata entry with the same key overwrites
          // the field value.
          getTelemetryMetadataFields().forEach {
            this[it.key] = it.value
          }
        }
      }
  }
}
