/*
 * Maps a fixed set of strings to constants, returning NOT_SUPPORTED for null or unrecognised input
 * so callers always receive a non-null value.
 */
package com.lantavia.evrovio.model.method.commands

enum class KarmaMethods(private val methodName: String) {

    INIT_KARMA("initKarmaAndroid"),
    DISPOSE_KARMA("disposeKarma"),
    FLUSH_KARMA("flushKarma"),
    IS_KARMA_REPORTS_ENABLED("isKarmaReportsEnabled"),
    SET_KARMA_ANALYTICS_COLLECTION_ENABLED("setKarmaAnalyticsCollectionEnabled"),
    TRACK_EVENT("trackEvent"),
    TRACK_EVENT_NOW("trackEventNow"),
    TRACK_SETTINGS_CHANGED("trackSettingsChanged"),

    NOT_SUPPORTED("NOT_SUPPORTED"),
    ;

    fun getMethodName(): String = methodName

    companion object {
        fun fromString(methodName: String?): KarmaMethods {
            if (methodName != null) {
                // Matching uses whole-string equality, not prefixes, so "trackEventNow" selects
                // TRACK_EVENT_NOW and never TRACK_EVENT.
                return entries.find { it.getMethodName() == methodName } ?: NOT_SUPPORTED
            }
            return NOT_SUPPORTED
        }
    }
}
