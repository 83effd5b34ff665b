/*
 * Pads byte arrays with '=' up to a multiple of four bytes, and logs empty strings while passing
 * them through.
 */
package support

internal fun ByteArray.padBase64(): ByteArray {
    val remainder = this.size % 4
    if (remainder == 0) return this

    // For example, size 6 leaves remainder 2, so two '=' bytes are appended.
    val paddingNeeded = 4 - remainder
    val padding = ByteArray(paddingNeeded) { '='.code.toByte() }

    return this.plus(padding)
}

fun String.logIfEmpty(
    tag: String,
    message: String
): String {
    if (this.isEmpty()) {
        Logger.logError(tag, message)
    }
    return this
}
