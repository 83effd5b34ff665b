/*
 * Holds one captured autofill field as a type label and text value.
 */
package app.capture

internal data class CapturedFieldInfo(
    val type: String,
    val data: String,
)
