package com.bd.android.shared.extensions

import android.net.Uri
import android.text.Spannable
import android.text.TextPaint
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import java.util.NoSuchElementException
import kotlin.math.round
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import api.ApiResponse
import api.ErrorInfo
import json.JsonPayload

/**
 * A collection of common Kotlin extension functions used across the project.
 *
 * This object provides helper methods for operations like map lookups, error handling,
 * date/time manipulations and formatting.
 */
object Extensions {

    /**
     * Replaces all elements in this [MutableList] with the provided [newList].
     *
     * @param newList The new list of items to replace the current content.
     */
    inline fun <T> MutableList<T>.addNew(newList: List<T>) {
        // If newList is this same list, clear empties it first and the list ends up empty.
        clear()
        addAll(newList)
    }

    /**
     * Applies the specified [block] to this object if the [condition] is true.
     *
     * Useful for conditionally modifying objects inline.
     *
     * @param condition The boolean condition to check.
     * @param block The block to execute if the condition is true.
     */
    inline fun <T> T.applyIf(condition: Boolean, block: T.() -> Unit): T {
        // The block's result is discarded; the receiver is returned so calls can be chained.
        if (condition) block()
        return this
    }

    /**
     * Obtains the error code from this [ApiResponse].
     *
     * This function attempts to parse the error code from a JSON payload in the error info.
     * If parsing fails or no payload exists, it falls back to the code from [ErrorInfo],
     * or -101 when there is no error info.
     *
     * @return An integer representing the API error code.
     */
    fun ApiResponse.getErrorCode(): Int {
        errorInfo?.payload?.let { payload ->
            try {
                // Returning here means a payload that parses never falls back to errorInfo.code.
                // Only an exception thrown while parsing or reading it reaches the fallback below.
                return JsonPayload(payload).getInt("code", -1)
            } catch (ignored: Exception) { }
        }
        // -101 is returned only when errorInfo is null. An errorInfo without a payload yields its
        // own code.
        return errorInfo?.code ?: -101
    }

    /**
     * Retrieves a value from a [Map] by key or throws an exception if the key is not found.
     *
     * @param key The key to look for in the map.
     * @return The value associated with the [key].
     * @throws NoSuchElementException If the key does not exist in the map.
     */
    fun <K, V> Map<K, V>.getOrThrow(key: K): V {
        // A key mapped to a null value also throws, because get returns null for both cases.
        return get(key) ?: throw NoSuchElementException("Key $key not found in map")
    }

    /**
     * Extension to a [DateTime] to get the current local time zone offset.
     *
     * @return The offset in milliseconds from UTC.
     */
    fun DateTime.getTimeZoneOffset(): Int = DateTimeZone.getDefault().getOffset(DateTime.now().millis)

    /**
     * Extension to a [DateTime] to get the start of the day of [getUtcTime].
     *
     * @return DateTime representing the midnight of that day in UTC.
     */
    fun DateTime.getUtcMidnightTime(): DateTime {
        // The receiver's value is never used, and the result comes from the current time. Example:
        // at UTC+2 and 23:30 local, UTC is 21:30; adding 2h gives 23:30 in the UTC zone, so this
        // returns midnight of the local date.
        return this.getUtcTime().withTimeAtStartOfDay()
    }

    /**
     * Extension to a [DateTime] to get the start of the week based on [getUtcMidnightTime].
     *
     * @return DateTime representing the Monday (start of the week) at 00:00:00 UTC.
     */
    fun DateTime.getUtcStartOfWeekTime(): DateTime {
        // Monday is taken as the start of the week
        return this.getUtcMidnightTime().withDayOfWeek(org.joda.time.DateTimeConstants.MONDAY)
            .withTimeAtStartOfDay()
    }

    /**
     * Private method to get UTC [DateTimeZone].
     *
     * @return The UTC timezone.
     */
    private fun getUTC(): DateTimeZone = DateTimeZone.UTC

    /**
     * Extension to a [DateTime] to get the current time in the UTC zone, shifted by the local time zone offset.
     *
     * @return DateTime in UTC holding the current local wall-clock time.
     */
    fun DateTime.getUtcTime(): DateTime = DateTime.now(getUTC()).plusMillis(getTimeZoneOffset())

    /**
     * Checks if the collection is not null and not empty.
     *
     * @return True if the collection is not null and contains one or more elements.
     */
    fun <T> Collection<T>?.notEmpty(): Boolean = !isNullOrEmpty()

    /**
     * Applies a lambda block only if the receiver is not null.
     *
     * @param block The block to execute with the non-null receiver.
     * @return The result of the block or null if the receiver is null.
     */
    fun <T, R> T?.withNotNull(block: T.() -> R): R? = this?.let(block)

    /**
     * Removes underline formatting from all URL spans in a [Spannable].
     */
    fun Spannable.removeAllUrlSpanUnderline() {
        val spans: Array<URLSpan> = this.getSpans(0, length, URLSpan::class.java)
        for (span in spans) {
            // The URLSpans stay in place, so links still respond. Each call adds another
            // UnderlineSpan over every link.
            setSpan(object : UnderlineSpan() {
                override fun updateDrawState(tp: TextPaint) {
                    tp.isUnderlineText = false
                }
            }, getSpanStart(span), getSpanEnd(span), 0)
        }
    }

    /**
     * Converts a [Uri] string to a [Uri] object.
     *
     * @return The Uri parsed from a string.
     */
    fun String.toUri(): Uri = Uri.parse(this)

    /**
     * Converts a [Date] object to a formatted date string based on the device's locale.
     *
     * @return A formatted date string.
     */
    fun Date.toFormattedString(): String = DateFormat.getDateInstance().format(this)

    /**
     * Rounds a [Double] to the specified number of decimal places.
     *
     * @param decimals The number of decimal places.
     * @return The rounded Double value.
     */
    fun Double.round(decimals: Int): Double {
        var multiplier = 1.0
        repeat(decimals) { multiplier *= 10 }
        // kotlin.math.round rounds halves to even: 2.5.round(0) gives 2.0. Example:
        // 3.14159.round(2) is round(314.159) / 100 = 3.14. A zero or negative decimals leaves the
        // multiplier at 1.0, which rounds to a whole number.
        return round(this * multiplier) / multiplier
    }

    /**
     * Formats an [Int] as a string using the default number formatter.
     *
     * @return A formatted number string.
     */
    fun Int.toFormattedString(): String = NumberFormat.getInstance().format(this)

    /**
     * Formats a [Long] as a string using the default number formatter.
     *
     * @return A formatted number string.
     */
    fun Long.toFormattedString(): String = NumberFormat.getInstance().format(this)

    /**
     * Converts a [String] to an [Int] safely, with a fallback value.
     *
     * @param fallback The value to use if parsing fails.
     * @return The parsed integer or the [fallback].
     */
    fun String.toSafeInt(fallback: Int = 0): Int = try {
        // Empty, blank, decimal or out-of-range text throws NumberFormatException here and gives
        // fallback.
        toInt()
    } catch (e: NumberFormatException) {
        fallback
    }
}
