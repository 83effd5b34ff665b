package com.lantavia.karma.http.request

import android.content.Context
import android.os.Build
import com.bd.android.shared.BDUtils
import com.google.gson.Gson
import connect.login.ConnectHelper
import org.json.JSONObject
import rt.a_2
import rt.c_2
import settings3.AppSettings
import java.util.LinkedHashMap
import java.util.Locale

data class CommonFields(
    @a_2
    @c_2("sensor_id")
    var sensorId: String? = null,
    @a_2
    @c_2("bundle_id")
    var bundleId: String? = null,
    @a_2
    @c_2("bd_display_name")
    var bdDisplayName: String? = null,
    @a_2
    @c_2("app_context")
    var appContext: String? = null,
    @a_2
    @c_2("install_source")
    var installSource: String? = null,
    @a_2
    @c_2("api_key")
    var xApiKey: String = "<API_KEY>",
    @a_2
    @c_2("jwt_status")
    var jwtStatus: Boolean? = null,
    @a_2
    @c_2("bd_locale")
    var bdLocale: String = BDUtils.getNonNullLocaleDevice(false),
    @a_2
    @c_2("os_version")
    var osVersion: String = Build.VERSION.RELEASE,
    @a_2
    @c_2("os_type")
    var osType: String? = null,
    @a_2
    @c_2("device_manufacturer")
    var deviceManufacturer: String = Build.MANUFACTURER,
    @a_2
    @c_2("device_type")
    var deviceType: String = Build.MODEL,
    @a_2
    @c_2("os_build")
    var osBuild: String = Build.ID,
    @a_2
    @c_2("device_class")
    var deviceClass: String,
    @a_2
    @c_2("hw_device_id")
    var hwDeviceId: String,
    @a_2
    @c_2("anon_id")
    var anonId: String,
    @a_2
    @c_2("cpu_model")
    var cpuModel: String? = null,
    @a_2
    @c_2("machine_architecture")
    var machineArchitecture: String? = null,
    @a_2
    @c_2("ram_size")
    var ramSize: String? = null,
    @a_2
    @c_2("is_staging")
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
