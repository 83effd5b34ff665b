/*
 * Pairs an alive flag with an optional last response made of an integer and a nullable string.
 */
package app.zendarex

import kotlin.Pair

internal data class ServiceAliveResponse(
    val isServiceAlive: Boolean,
    val lastResponse: Pair<Int, String?>?,
)
