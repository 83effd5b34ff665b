/*
 * Ten fixed reason constants; ordinals follow declaration order, LOGOUT zero through
 * BLACKLISTED_TOKEN nine.
 */
package com.lantavia.evrovio.sdk.melnorex

enum class WrongCredentialsReason {
    LOGOUT,
    DEVICE_REMOVED,
    INVALIDATE_MANY,
    EULA_BROKEN,
    ACCOUNT_DELETED,
    MEMBER_REMOVED,
    MEMBER_LEFT_GROUP,
    INVALID_JWT_TOKEN,
    NO_JWT_ACCESS_TOKEN,
    BLACKLISTED_TOKEN,
}
