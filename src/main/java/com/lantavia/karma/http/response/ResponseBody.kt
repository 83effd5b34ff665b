/*
 * Gson-mapped model of a server response that holds an id and either a result (a total and a list
 * of ids) or an error. The error's data can carry a message, a count of accepted events and a list
 * of per-event failures. Fields are mutable and have defaults so that Gson can fill them by
 * reflection.
 */
package com.lantavia.karma.http.response

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ResponseBody {

    @Expose
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("result") var result: Result? = null

    @Expose
    @SerializedName("error")
    var error: ErrorResponse? = null

    class Result {
        @SerializedName("total")
        var total: Int = 0

        @SerializedName("ids")
        var ids: List<String> = listOf()
    }

    class ErrorResponse {
        @SerializedName("message")
        var message: String? = null

        @SerializedName("data")
        var data: Data? = null

        class Data {
            @SerializedName("message")
            var message: String? = null

            @SerializedName("events_ok")
            var events_ok: EventsOk? = null

            @SerializedName("events_error")
            var events_error: List<EventsError>? = null

            class EventsOk {
                @SerializedName("total")
                var total: Int = 0
            }

            class EventsError {
                @SerializedName("error")
                var error: String? = null

                /**
                 * With a plain Gson, JSON numbers in this map come back as Double.
                 */
                @SerializedName("event")
                var event: Map<String, Any>? = null
            }
        }
    }

    fun getJSON(): String = Gson().toJson(this)
}
