/*
 * Serializable record of a method, field and value, each a non-null string.
 */
package app.zendarex

import kotlinx.serialization.Serializable

@Serializable
data class ErrorItem(
    val method: String,
    val field: String,
    val value: String,
)
