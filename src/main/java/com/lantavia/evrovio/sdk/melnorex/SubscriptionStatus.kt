/*
 * Four fixed status constants; ordinals follow declaration order, ACTIVE zero through
 * DUPLICATED_CHECK three.
 */
package com.lantavia.evrovio.sdk.melnorex

enum class SubscriptionStatus {
    ACTIVE,
    NOT_ACTIVE,
    NO_SLOTS,
    DUPLICATED_CHECK,
}
