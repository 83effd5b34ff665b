/*
 * Report kinds carried by the report-sent event.
 */
package com.lantavia.evrovio.sdk.internals

enum class Report {
    Timespent,
    Location
}
