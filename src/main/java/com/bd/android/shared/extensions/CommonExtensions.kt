/*
 * Small, stateless extension helpers for nullable strings, number formatting and rounding, list
 * comparison and summing, and conversion between string lists and org.json values. The JSON
 * helpers catch parse errors and return empty containers or null instead of throwing. Callers
 * therefore check for emptiness or null rather than catching exceptions.
 */
package com.bd.android.shared.extensions

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Locale

// NULLABLE STRING UTILS
fun String?.isNotNullOrEmpty(): Boolean {
    // A null receiver and an empty string both give false.
    return this?.isNotEmpty() ?: false
}

// error fields validation

fun String?.isNotTheSame(otherString: String, allowNullOrEmpty: Boolean = false): Boolean {
    // When allowNullOrEmpty is false, a null or empty receiver is never reported as different.
    return if (allowNullOrEmpty) {
        otherString != this
    } else {
        isNotNullOrEmpty() && otherString != this
    }
}

/**
 * Only text is searched. For example, text "a-b_c" with ["_", "-"] gives (1, "-"). If no delimiter
 * occurs, the result is (text.length, ""). On equal indices, the earlier delimiter in the list
 * wins because the comparison is strict.
 */
fun String.firsIndexOfBetween(text: String, delimiters: List<String>): Pair<Int, String> {
    var nearestIndex = text.length
    var separator = ""
    delimiters.forEach {
        val currentIndex = text.indexOf(it)
        if (currentIndex != -1 && currentIndex < nearestIndex) {
            nearestIndex = currentIndex
            separator = it
        }
    }
    return Pair(nearestIndex, separator)
}

/**
 * Returns the locale with format [...language]-[...country] if exists
 * Example [ iw-IL ]
 * */
fun Locale.getFullLanguage(): String {
    return "${this.language}-${this.country}"
}

/**
 * Given a Long value formats it's thousands by adding a separator. ( a , between each trio of digits, starting from right)
 * @return returns the new formated string.
 */
fun Long.getStringWithSeparators(): String {
    // The grouping symbol comes from the default locale, so 1234567 becomes "1,234,567" under a US
    // locale.
    val f = DecimalFormat("#,###")
    return f.format(this)
}


fun Double.round(decimals: Int): Double {
    var multiplier = 1.0
    repeat(decimals) { multiplier *= 10 }
    // rint rounds halves to even, so 2.5 with 0 decimals gives 2.0, while 3.5 gives 4.0.
    return Math.rint(this * multiplier) / multiplier
}

// COLLECTIONS
// Check collections are equals
fun List<*>.areEqual(newList: List<*>) = this.size == newList.size &&
        this.zip(newList).all { it.first == it.second }

// Check collections are not equals
fun List<*>.areNotEqual(newList: List<*>): Boolean = !this.areEqual(newList)

inline fun <T> Iterable<T>.sumByLong(selector: (T) -> Long): Long {
    var sum: Long = 0
    for (element in this) {
        sum += selector(element)
    }
    return sum
}

fun List<String>?.toJSONArray(): JSONArray {
    val array = JSONArray()
    this?.onEach {
        array.put(it)
    }
    return array
}

/**
 * A JSONException from getString propagates here.
 */
fun JSONArray?.toStringList(): List<String> {
    return this?.run {
        ArrayList<String>().also {
            for (i in 0 until this.length()) {
                it.add(this.getString(i))
            }
        }
    } ?: listOf()
}

/**
 * If getString throws, the items read before the failure are kept and returned.
 */
fun JSONArray?.toListOfStrings(): List<String> {
    val list = mutableListOf<String>()
    this?.run {
        try {
            for (i in 0 until length()) {
                list.add(getString(i))
            }
        } catch (_: JSONException) { }
    }
    return list
}

// JSON UTILS

fun JSONObject.optStringIfExists(key: String): String? {
    // A present key goes through optString, and an absent key gives null rather than an empty
    // string.
    if (has(key)) {
        return optString(key)
    }
    return null
}

/**
 * Malformed input yields an empty array instead of an exception.
 */
fun String.toSafeJSONArray(): JSONArray {
    try {
        return JSONArray(this)
    } catch (_: JSONException) {
    }
    return JSONArray()
}

fun String.toSafeJSONObject(): JSONObject {
    try {
        return JSONObject(this)
    } catch (_: JSONException) {
    }
    return JSONObject()
}

/**
 * A present key whose value cannot be coerced gives optInt's fallback of 0, not null.
 */
fun JSONObject.optIntIfExists(key: String): Int? {
    if (has(key)) {
        return optInt(key)
    }
    return null
}

fun JSONObject.optLongIfExists(key: String): Long? {
    if (has(key)) {
        return optLong(key)
    }
    return null
}
