/*
 * Pairs each constant with a fixed string and resolves a string back to its constant, so callers
 * can branch on an enum rather than on raw text. The lookup in fromString compares against
 * getMethodName, so the string passed to each constructor, not the constant name, is what must
 * match. For example, INITIALIZE is found only by "initializeAndroid".
 */
package com.lantavia.evrovio.model.method.commands

enum class EvrovioCommonMethods(private val methodName: String) {

    INITIALIZE("initializeAndroid"),
    GET_USER_TOKEN("getUserToken"),
    GET_ACCOUNT_INFO("getAccountInfo"),
    GET_SUBSCRIPTION("getSubscription"),
    CHECK_SUBSCRIPTION("checkSubscription"),
    GET_SUBSCRIPTION_FEATURES("getSubscriptionFeatures"),
    LIST_SUBSCRIPTIONS("listSubscriptions"),
    HANDLE_PUSH("handlePush"),
    UPDATE_NOTIFICATIONS_PERMISSION_BY_USER("updateNotificationsPermissionByUser"),
    REGISTER_FOR_PUSH_NOTIFICATIONS("registerForPushNotifications"),
    GET_DEVICE_ID("getDeviceId"),
    START_LOGGING("startLogging"),
    STOP_LOGGING("stopLogging"),
    IS_LOGGING_ENABLED("isLoggingEnabled"),
    REQUEST_TRIAL_ASYNC("requestTrialAsync"),
    REDEEM_CODE_ASYNC("redeemCodeAsync"),
    GET_PLUGIN_INFO("getPluginInfo"),
    IS_ANDROID_PROCESS_RUNNING("isAndroidProcessRunning"),
    REQUEST_SET_AUTOFILL_SERVICE("requestSetAutofillServiceAndroid"),
    CHECK_IS_AUTOFILL_SUPPORTED("checkIsAutofillSupportedAndroid"),
    CHECK_IS_AUTOFILL_SERVICE_ENABLED("checkIsAutofillServiceEnabled"),
    SYNC_KEEP_ALIVE_PING_INPUT_DATA_AND_STATE_FOR_ANDROID("syncKeepAlivePingInputDataAndStateForAndroid"),
    MARK_AS_READY_TO_RECEIVE_EVENTS("markAsReadyToReceiveEvents"),
    MARK_AS_READY_TO_RECEIVE_USER_ACCOUNT_EVENTS("markAsReadyToReceiveUserAccountEvents"),
    DISMISS_NOTIFICATION_AND_MARK_HANDLED("dismissNotificationAndMarkHandled"),
    APP_MODE_SELECTION_NOTIFICATION("appModeSelectionNotification"),
    RESET_APP_MODE_SELECTION("resetAppModeSelection"),
    MARK_AS_READY_TO_RECEIVE_PUSH_NOTIFICATIONS_EVENTS("markAsReadyToReceivePushNotificationsEvents"),
    SETUP_ANDROID_FEATURE_NOTIFICATIONS_SETTINGS("setupAndroidCommonFeatureNotificationsSettings"),

    /**
     * Fallback returned for null or unknown input. Its own string is also "NOT_SUPPORTED", so
     * fromString("NOT_SUPPORTED") resolves to it like any other match.
     */
    NOT_SUPPORTED("NOT_SUPPORTED"),
    ;

    fun getMethodName(): String = methodName

    companion object {
        fun fromString(methodName: String?): EvrovioCommonMethods {
            if (methodName != null) {
                // Scans entries in declaration order with exact, case-sensitive equality, so
                // "getUserToken" yields GET_USER_TOKEN while "GetUserToken" falls through to
                // NOT_SUPPORTED.
                return entries.find { it.getMethodName() == methodName } ?: NOT_SUPPORTED
            }
            return NOT_SUPPORTED
        }
    }

}
