/*
 * Days of the week, Monday first, each carrying a three-letter label; fromOrdinal turns a
 * zero-based index into a day.
 */
package util.time

enum class DayOfWeek(val value: String) {

    MONDAY("Mon"),
    TUESDAY("Tue"),
    WEDNESDAY("Wed"),
    THURSDAY("Thu"),
    FRIDAY("Fri"),
    SATURDAY("Sat"),
    SUNDAY("Sun");

    companion object {

        fun fromOrdinal(ordinal: Int) =
            DayOfWeek.entries[ordinal]
    }
}
