/*
 * Pairs a call.argument key with the hints that select its nodes.
 */
package autofill3

data class FieldFillMetadata(
    val name: String,
    val hints: List<String>
)
