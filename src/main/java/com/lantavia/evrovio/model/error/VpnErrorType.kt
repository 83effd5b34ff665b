/*
 * Enumerates VPN failure kinds and reports each one through ErrorCode as its code string rather
 * than its constant name. Callers that compare or log codes see these strings, so renaming a
 * constant leaves the reported code unchanged while editing a string changes it.
 */
package com.lantavia.evrovio.model.error

import com.lantavia.evrovio.model.error.mapper.ErrorCode

enum class VpnErrorType(val code: String) : ErrorCode {
    /**
     * Only this entry and the next have codes starting with a lowercase letter; all the others
     * start uppercase.
     */
    RESTRICTED_LOCALE("restrictedLocale"),
    WRONG_STATE_EXCEPTION("wrongStateException"),
    NOT_CONFIGURED("NotConfigured"),
    NO_INTERNET("NoInternet"),
    TIMEOUT("Timeout"),
    AUTHORIZED_ERROR("AuthorizedError"),
    NOT_LOGGED_IN_SDK("NotLoggedInSdk"),
    SDK_SESSIONS_EXCEEDED("SdkSessionsExceeded"),
    SDK_DEVICES_EXCEEDED("SdkDevicesExceeded"),
    SDK_TRAFFIC_EXCEEDED("SdkTrafficExceeded"),
    SDK_SERVER_UNAVAILABLE("SdkServerUnavailable"),
    SDK_INTERNAL_SERVER_ERROR("SdkInternalServerError"),
    SDK_USER_SUSPENDED("SdkUserSuspended"),
    SDK_CODE_PARSE_EXCEPTION("SdkCodeParseException"),
    SDK_INVALID_PARSE_CODE("SdkInvalidParseCode"),
    TRANSPORT_ERROR("TransportError"),
    NETWORK_EXCEPTION("NetworkException"),
    VPN_PERMISSION_DENIED_EXCEPTION("VpnPermissionDeniedException"),
    VPN_PERMISSION_NOT_GRANTED_EXCEPTION("VpnPermissionNotGrantedException"),
    VPN_PERMISSION_REVOKED_EXCEPTION("VpnPermissionRevokedException"),
    VPN_PROFILE_PERMISSION_EXCEPTION("VpnProfilePermissionException"),
    /**
     * Reports "AlreadyInstalled", which differs in case from the "alreadyInstalled" code of
     * FentaRelErrorType and ParentalControlErrorType, so an exact string comparison treats them as
     * different codes.
     */
    ALREADY_INSTALLED("AlreadyInstalled"),
    SERVER_ERROR("ServerError"),
    DEVICE_ID_FAILED("DeviceIdFailed"),
    LOCATION_NOT_FOUND("LocationNotFound"),
    FETCH_IP_ERROR("FetchIpError"),
    SDK_NOT_INITIALISED("SdkNotInitialised"),
    CNL_BLOCKED_EXCEPTION("CnlBlockedException"),
    TRACKABLE_EXCEPTION("TrackableException"),
    VPN_TRANSPORT_EXCEPTION("VpnTransportException"),
    CONNECTION_CANCELLED_EXCEPTION("ConnectionCancelledException"),
    CONNECTION_TIMEOUT_EXCEPTION("ConnectionTimeoutException"),
    NETWORK_CHANGE_VPN_EXCEPTION("NetworkChangeVpnException"),
    CREDENTIALS_LOAD_EXCEPTION("CredentialsLoadException"),
    INTERNAL_ERROR("InternalError"),
    CALL_FAILED_EXCEPTION("CallFailedException"),
    SERVERS_AVAILABLE_EXCEPTION("ServersAvailableException"),
    TOO_MANY_ATTEMPTS("TooManyAttempts"),
    /**
     * Its code is "Unknown", not the "unknownError" used by FentaRelErrorType.
     */
    UNKNOWN("Unknown");

    override val errorCode: String
        get() = code
}
