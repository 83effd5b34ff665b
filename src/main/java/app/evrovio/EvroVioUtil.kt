package app.evrovio

import com.lantavia.evrovio.sdk.core.EvroVioConfig
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import support.isWebUrl

/**
 * Throws ParseException when the start of the string does not match the pattern; it does not
 * return null.
 */
@Throws(ParseException::class)
fun String.parseDateMillis(format: String): Long? {
    // Month and day names are matched in the device locale.
    val formatter = SimpleDateFormat(format, Locale.getDefault())
    return formatter.parse(this)?.time
}

fun EvroVioConfig?.isValidEnvironment(): Boolean {
    // A null config counts as invalid.
    return !isEnvironmentInvalid()
}

// A missing config, a missing server environment or an empty URL all count as invalid.
fun EvroVioConfig?.isEnvironmentInvalid(): Boolean {
    val config = this ?: return true
    val env = config.serverEnvironment ?: return true
    return when {
        env.url.isEmpty() -> true
        !env.url.isWebUrl() -> true
        else -> false
    }
}
