package com.lantavia.evrovio.model.error

import com.lantavia.evrovio.model.error.mapper.ErrorCode

/**
 * Each constant reports its code string, not its name. Several strings are also used by
 * FentaRelErrorType, so a code alone does not show which enum produced it.
 */
enum class ParentalControlErrorType(val code: String) : ErrorCode {
    ALREADY_STARTED("alreadyStarted"),
    CANNOT_REMOVE_OWNER_PROFILE("cannotRemoveOwnerProfile"),
    NO_ACTIVE_PROFILE("noActiveProfile"),
    /**
     * Reported as "vpn", not as "noVpnPermission".
     */
    NO_VPN_PERMISSION("vpn"),
    MAX_PROFILE_NUMBER_EXCEEDED("profilesLimitReached"),
    PROFILE_NOT_FOUND("profileNotFound"),
    INVALID_NAME("invalidName"),
    PIN_NOT_SET("pinNotSet"),
    PROFILE_IMAGE_TOO_LARGE("profileImageTooLarge"),
    ALREADY_INSTALLED("alreadyInstalled"),
    ALREADY_GRANTED("alreadyGranted"),
    ALREADY_STOPPED("alreadyStopped"),
    ANOTHER_VPN_PROFILE_ACTIVE("anotherVpnProfileActive"),
    STARTING_IN_PROGRESS("startingInProgress"),
    STOPPING_IN_PROGRESS("stoppingInProgress"),
    UNKNOWN_ERROR("unknownError");

    override val errorCode: String
        get() = code
}
