package support

import java.io.File
import o00.g_2

/**
 * Whole-string match: a URL embedded in other text fails.
 */
internal fun String.isWebUrl(): Boolean =
    android.util.Patterns.WEB_URL.matcher(this).matches()



internal fun File.readBytes(): ByteArray {
    return g_2.c(this)
}
