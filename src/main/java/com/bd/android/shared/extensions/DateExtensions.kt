package com.bd.android.shared.extensions

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

fun Calendar.getDayOfWeekLetter(): String {
    // The day name follows the default locale, and take(1) keeps only the first character.
    val dayOfWeek: String = SimpleDateFormat("EEEEE", Locale.getDefault()).format(time)
    return dayOfWeek.take(1)
}

fun Calendar.getFullDayName(): String {
    /**
     * Returns the full English day name, or an empty string if it is not available
     */
    return this.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US) ?: ""
}

/**
 * Adds a leading zero if the month is below 10
 */
fun Calendar.getTwoDigitsMonth(): String  = with (getMonth()) {
    // getMonth is one-based, so January gives "01".
    if (this < 10) {
        "0$this"
    } else {
        "$this"
    }
}

fun Calendar.getTwoDigitsDay(): String  = with (get(Calendar.DAY_OF_MONTH)) {
    if (this < 10) {
        "0$this"
    } else {
        "$this"
    }
}

/**
 * Calendar.MONTH counts from zero, so adding one maps January to 1 and December to 12.
 */
fun Calendar.getMonth(): Int = get(Calendar.MONTH) + 1
