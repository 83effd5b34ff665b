/*
 * Builds an event as a string-keyed map: additionalParams are copied in first, then init writes
 * version, name and time, replacing any of those keys the params held.
 */
package com.lantavia.karma.http.request

import time.Clock

class KarmaEvent(
  name: String,
  time: Long = Clock.currentTimeMillis(),
  additionalParams: Map<String, Any>? = null
) : HashMap<String, Any>(additionalParams ?: mapOf()) {

  companion object {
    const val EVENT_VERSION_KEY = "event_version"
    const val EVENT_NAME_KEY = "event_name"
    const val EVENT_TIME_KEY = "event_time"
    const val SENSOR_NAME_KEY = "sensor_name"
    const val BUNDLE_ID_KEY = "bundle_id"
    const val BD_PRODUCT_VERSION_KEY = "bd_product_version"
    const val SUBSCRIPTION_LEVEL_KEY = "subscription_level"
    const val SUBSCRIPTION_TYPE_KEY = "subscription_type"
    const val FINGERPRINT_KEY = "fingerprint"

    const val DEFAULT_EVENT_VERSION = "2.0"
  }


  /**
   * Reassigning name or time later leaves the map entries written in init unchanged.
   */
  var name: String = name
  var time: Long = time

  init {
    put(EVENT_VERSION_KEY,
      additionalParams?.let {
        // A caller-supplied event_version is kept; with null params or no such key, the version
        // becomes "2.0".
        if (it.containsKey(EVENT_VERSION_KEY)) it.getValue(EVENT_VERSION_KEY)
        else DEFAULT_EVENT_VERSION
      } ?: DEFAULT_EVENT_VERSION)
    put(EVENT_NAME_KEY, name)
    put(EVENT_TIME_KEY, time)
  }
}
