/*
 * Pairs an event name with a map of non-null field values.
 */
package analytics2

class AnalyticsEvent(
    val name: String,
    val fields: Map<String, Any>,
)
