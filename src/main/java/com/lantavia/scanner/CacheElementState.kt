package com.lantavia.scanner

/**
 * Cache element state model
 */
enum class CacheElementState {
    NEW_EVENT, NEW_EVENT_DIFFERENT_SIZE, SCAN_IN_PROGRESS, SCAN_FINISHED
}
