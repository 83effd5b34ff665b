/*
 * Wraps Params in a JSON-RPC style envelope with id 1 and version "2.0" by default.
 */
package com.lantavia.karma.http.request

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class RequestBody(
    @SerializedName("method")
    @Expose
    var method: String,

    @SerializedName("id")
    @Expose
    var id: Int = 1,

    @SerializedName("params")
    @Expose
    var params: Params,

    @SerializedName("jsonrpc")
    @Expose
    var jsonrpc: String = "2.0"
) {
    val JSON: String
        get() = Gson().toJson(this@RequestBody)
}
