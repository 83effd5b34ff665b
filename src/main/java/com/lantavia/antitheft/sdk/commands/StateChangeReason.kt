/*
 * Reasons attached to a state change: device admin turned on or off.
 */
package com.lantavia.antitheft.sdk.commands

enum class StateChangeReason {
    DEVICE_ADMIN_ENABLED,
    DEVICE_ADMIN_DISABLED
}
