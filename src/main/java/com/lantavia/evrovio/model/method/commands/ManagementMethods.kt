/*
 * Resolves strings to constants by exact match. Six of the strings end in "ForManagement", so an
 * input such as "getProfiles" without that suffix is not found here and yields NOT_SUPPORTED.
 */
package com.lantavia.evrovio.model.method.commands

enum class ManagementMethods(private val methodName: String) {

    GET_PROFILES("getProfilesForManagement"),
    GET_PROFILE("getProfileForManagement"),
    CREATE_PROFILE("createProfileForManagement"),
    UPDATE_PROFILE("updateProfileForManagement"),
    DELETE_PROFILE("deleteProfileForManagement"),
    GET_PIN("getPinForManagement"),
    SETUP_ASK_FOR_MORE_TIME_NOTIFICATION_SETTINGS("setupAskForMoreTimeNotificationSettings"),
    /**
     * Any entry added after this one needs a comma here, since the semicolon below closes the
     * entry list.
     */
    NOT_SUPPORTED("NOT_SUPPORTED")
    ;

    fun getMethodName(): String = methodName

    companion object {
        fun fromString(methodName: String?): ManagementMethods {
            if (methodName != null) {
                return entries.find { it.getMethodName() == methodName } ?: NOT_SUPPORTED
            }
            return NOT_SUPPORTED
        }
    }
}
