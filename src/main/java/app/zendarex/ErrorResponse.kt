/*
 * Serializable wrapper that carries one non-null error string and nothing else.
 */
package app.zendarex

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val error: String,
)
