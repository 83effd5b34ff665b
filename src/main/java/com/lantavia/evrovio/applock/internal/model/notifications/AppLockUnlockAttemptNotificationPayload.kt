package com.lantavia.evrovio.applock.internal.model.notifications

import com.lantavia.applock.sdk.commands.UnlockType

/**
 * Data of the unlock-attempt notification: the app, whether a photo was taken, and how the
 * unlock was tried.
 */
data class AppLockUnlockAttemptNotificationPayload(
    val packageName: String,
    val hasPhoto: Boolean,
    val unlockType: UnlockType,
)
