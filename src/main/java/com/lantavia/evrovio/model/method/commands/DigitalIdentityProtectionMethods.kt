/*
 * Lists the method-name strings for the digital identity protection commands and resolves a string
 * to its constant through fromString. The result is NOT_SUPPORTED for null or unmatched input.
 */
package com.lantavia.evrovio.model.method.commands

enum class DigitalIdentityProtectionMethods(val methodName: String) {

    ADD_INFO("addInfo"),
    DELETE_INFO("deleteInfo"),
    VALIDATE_INFO("validateInfo"),
    RESEND_CODE("resendCode"),
    CREATE_IDENTITY("createIdentity"),
    UPDATE_IDENTITY("updateIdentity"),
    GET_IDENTITY("getIdentity"),
    LIST_ARTICLES("listArticles"),
    GET_ARTICLES("getArticles"),
    GET_EVENTS("getEvents"),
    GET_ISSUE("getIssue"),
    GET_ISSUES("getIssues"),
    GET_SERVICES("getServices"),
    GET_SERVICE_INFO("getServiceInfo"),
    /**
     * The matched string is singular, "getServiceIssue", although the constant name is plural, so
     * sending "getServiceIssues" resolves to NOT_SUPPORTED.
     */
    GET_SERVICE_ISSUES("getServiceIssue"),
    GET_SUMMARY("getSummary"),
    GET_PRIVACY_SCORE("getPrivacyScore"),
    SET_ACTION_STATUS("setActionStatus"),
    SET_SERVICE_STATUS("setServiceStatus"),
    SUBMIT_FEEDBACK("submitFeedback"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(methodName: String?): DigitalIdentityProtectionMethods {
            if (methodName == null) {
                return NOT_SUPPORTED
            } else {
                return entries.firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
            }
        }
    }
}
