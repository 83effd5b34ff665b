/*
 * Size units chosen by BytesHelper; resolveBytesFormat never yields BYTE.
 */
package com.lantavia.evrovio.util

internal enum class DataSizeType {
    BYTE, KILOBYTE, MEGABYTE, GIGABYTE, TERABYTE
}
