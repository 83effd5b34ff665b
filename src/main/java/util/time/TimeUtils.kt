/*
 * Turns epoch milliseconds into a DateTime read from a GMT calendar with root locale, using the
 * current time when no timestamp is given.
 */
package util.time

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object TimeUtils {

    private val gmtZone: TimeZone = TimeZone.getTimeZone("GMT")

    fun fromTimestamp(timestamp: Long? = null) =
        Calendar.getInstance(gmtZone, Locale.ROOT)
            .toDateTime(timestamp)

    fun Calendar.toDateTime(timestamp: Long?): DateTime {
        if (timestamp != null) {
            // With a null timestamp the calendar keeps the moment it was created at.
            timeInMillis = timestamp
        }
        // For GMT both offsets are zero, so the stored timestamp equals timeInMillis; another
        // calendar shifts it to local wall-clock time.
        val offset = get(Calendar.ZONE_OFFSET) + get(Calendar.DST_OFFSET)
        return DateTime(
            second = get(Calendar.SECOND),
            minute = get(Calendar.MINUTE),
            hour = get(Calendar.HOUR_OF_DAY),
            // Calendar counts days from Sunday (1); shift so that Monday is 0
            dayOfWeek = DayOfWeek.fromOrdinal((get(Calendar.DAY_OF_WEEK) + 5) % 7),
            dayOfMonth = get(Calendar.DAY_OF_MONTH),
            dayOfYear = get(Calendar.DAY_OF_YEAR),
            month = Month.fromOrdinal(get(Calendar.MONTH)),
            year = get(Calendar.YEAR),
            timestamp = timeInMillis + offset
        )
    }
}
