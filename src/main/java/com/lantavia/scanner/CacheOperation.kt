package com.lantavia.scanner

/**
 * Enum for the data type set in the scan cache broadcast receivers
 */
enum class CacheOperation {
    ADD_ELEMENT,
    UPDATE_ELEMENT_STATE,
}
