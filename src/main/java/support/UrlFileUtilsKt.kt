/*
 * Matches strings against Android's WEB_URL pattern and wraps whole-file byte reading.
 */
package support

import java.io.File
import kotlin.io.readBytes as readFileBytes

internal fun String.isWebUrl(): Boolean =
    android.util.Patterns.WEB_URL.matcher(this).matches()



internal fun File.readBytes(): ByteArray {
    return readFileBytes()
}
