/*
 * Groups captured autofill fields, with an empty list when none are given.
 */
package app.capture

internal data class CapturedInfo(
    val fields: List<CapturedFieldInfo> = emptyList()
)
