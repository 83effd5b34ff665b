package app.resids

import com.lantavia.security.R

/**
 * String resources of the app-lock unlock-attempt notification.
 */
object AppLockStrings {
    val unlockAttemptTitle = R.string.applock_unlock_attempt_title
    val unlockAttemptMessage = R.string.applock_unlock_attempt_message
    val unlockAttemptPhotoMessage = R.string.applock_unlock_attempt_photo_message
    val unlockAttemptUnknownAppMessage = R.string.applock_unlock_attempt_unknown_app_message
}
