package com.lantavia.evrovio.model.method.commands

/**
 * Dart method names of the account privacy module.
 * Commands are matched on methodName; every repository sees every call on the "evrovio" channel, so
 * the names must not collide with another module's (hence the feature suffixes).
 */
enum class AccountPrivacyMethods(val methodName: String) {
    CHECK_AP_ANDROID("checkAccountPrivacyAndroid"),
    LIST_AP_ANDROID("listAccountPrivacyAndroid"),
    SET_PERIODIC_CHECK("setAccountPrivacyPeriodicCheck"),
    GET_PERIODIC_CHECK("getAccountPrivacyPeriodicCheck"),
    ADD_ACCOUNT("addAccountPrivacyAccount"),
    REMOVE_ACCOUNT("removeAccountPrivacyAccount"),
    RESEND_VALIDATION("resendAccountPrivacyValidation"),
    VALIDATE_ACCOUNT("validateAccountPrivacyAccount"),
    SOLVE_LEAK("solveAccountPrivacyLeak"),
    UNSOLVE_LEAK("unsolveAccountPrivacyLeak"),
    SETUP_SCAN_COMPLETED_NOTIFICATION_SETTINGS("setupAccountPrivacyScanCompletedNotificationSettings"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(methodName: String?): AccountPrivacyMethods =
            entries.firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
    }
}
