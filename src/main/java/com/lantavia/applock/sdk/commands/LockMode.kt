package com.lantavia.applock.sdk.commands

/**
 * Lock mode for AppLock.
 */
enum class LockMode() {
    /**
     * Order fixes each ordinal, so reordering changes ordinal-based comparisons.
     */
    EVERYTIME,
    UNTIL_SCREEN_LOCK,
    BRIEF_EXIT
}
