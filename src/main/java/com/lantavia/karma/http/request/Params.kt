/*
 * Groups a list of event maps under "data" with common fields that default to
 * CommonFields.INSTANCE.
 */
package com.lantavia.karma.http.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Params(
  @SerializedName("common_fields")
  @Expose
  var commonFields: MutableMap<String, Any?>? = CommonFields.INSTANCE,
  @SerializedName("data")
  @Expose
  var data: List<Map<String, Any>>
)
