/*
 * Turns an ErrorItem into a three-entry map keyed by its property names.
 */
package app.zendarex

internal fun ErrorItem.toMap() = mapOf(
    "method" to method,
    "field" to field,
    "value" to value,
)
