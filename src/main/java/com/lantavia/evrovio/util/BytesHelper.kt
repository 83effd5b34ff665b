/*
 * Turns a byte count into a localized size string. resolveBytesFormat picks the first binary unit,
 * in steps of 1024, whose next threshold the value is below, and formats the scaled number.
 * resolveFormattedDataSizeTypeFromBytes then inserts that number into the unit's string resource.
 * Values under 1 MiB, including 0 and negatives, are shown in kilobytes.
 */
package com.lantavia.evrovio.util

import android.content.Context
import com.lantavia.evrovio.util.DataSizeType.GIGABYTE
import com.lantavia.evrovio.util.DataSizeType.KILOBYTE
import com.lantavia.evrovio.util.DataSizeType.MEGABYTE
import com.lantavia.evrovio.util.DataSizeType.TERABYTE
import resources.R

private const val DEFAULT_KILO_BYTES_VALUE = 1024.0
private const val DEFAULT_MEGA_BYTES_VALUE = 1024.0 * DEFAULT_KILO_BYTES_VALUE
private const val DEFAULT_GIGA_BYTES_VALUE = 1024.0 * DEFAULT_MEGA_BYTES_VALUE
private const val DEFAULT_TERA_BYTES_VALUE = 1024.0 * DEFAULT_GIGA_BYTES_VALUE

internal object BytesHelper {

    private fun formatDataValue(bytesValue: Double, fractionDigits: Int): String {
        // Kotlin's format without a locale uses the device default, so the decimal separator can
        // be a comma. With fractionDigits 2, a value of 1.5 gives 1.50.
        return "%.${fractionDigits}f".format(bytesValue)
    }

    private fun resolveBytesFormat(bytesValue: Long, fractionDigits: Int = 1): Pair<DataSizeType, String> {
        val bytesDoubleValue = bytesValue.toDouble()
        return when {
            // Example: 1536 bytes is below 1048576, so it becomes KILOBYTE with 1536/1024 = 1.5.
            // Exactly 1048576 fails this test and becomes 1.0 megabytes.
            bytesDoubleValue < DEFAULT_MEGA_BYTES_VALUE -> Pair(
                KILOBYTE,
                formatDataValue(bytesDoubleValue / DEFAULT_KILO_BYTES_VALUE, fractionDigits)
            )

            bytesDoubleValue < DEFAULT_GIGA_BYTES_VALUE -> Pair(
                MEGABYTE,
                formatDataValue(bytesDoubleValue / DEFAULT_MEGA_BYTES_VALUE, fractionDigits)
            )

            bytesDoubleValue < DEFAULT_TERA_BYTES_VALUE -> Pair(
                GIGABYTE,
                formatDataValue(bytesDoubleValue / DEFAULT_GIGA_BYTES_VALUE, fractionDigits)
            )

            else -> Pair(
                TERABYTE,
                formatDataValue(bytesDoubleValue / DEFAULT_TERA_BYTES_VALUE, fractionDigits)
            )
        }
    }

    fun resolveFormattedDataSizeTypeFromBytes(bytesValue: Long, context: Context, fractionDigits: Int = 1): String {
        val bytesFormat = resolveBytesFormat(bytesValue, fractionDigits)
        // resolveBytesFormat never produces BYTE, so the else branch returning an empty string
        // matches only that value.
        return when (bytesFormat.first) {
            KILOBYTE -> context.getString(R.string.kilobyteFormat, bytesFormat.second)
            MEGABYTE -> context.getString(R.string.megabyteFormat, bytesFormat.second)
            GIGABYTE -> context.getString(R.string.gigabyteFormat, bytesFormat.second)
            TERABYTE -> context.getString(R.string.terabyteFormat, bytesFormat.second)
            else -> EMPTY_STRING
        }
    }
}
