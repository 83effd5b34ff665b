/*
 * Resolves method-name strings for the background-service commands into enum constants, returning
 * NOT_SUPPORTED for null or for any string that matches no methodName exactly.
 */
package com.lantavia.evrovio.model.method.commands

enum class BackgroundServiceMethods(val methodName: String) {

    START_SERVICE("startAndroidService"),
    STOP_SERVICE("stopAndroidService"),
    DETACH_SERVICE_FROM_FOREGROUND("detachAndroidServiceFromForeground"),
    GET_CACHED_USER_TOKEN("getCachedUserTokenAndroid"),
    GET_CACHED_DEVICE_ID("getCachedDeviceIdAndroid"),
    GET_SENSITIVE_APP_CONFIG("getSensitiveAppConfig"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(methodName: String?): BackgroundServiceMethods {
            if (methodName == null) {
                return NOT_SUPPORTED
            } else {
                // Matching is exact and case-sensitive: "startAndroidService" yields
                // START_SERVICE, while "startService" yields NOT_SUPPORTED.
                return entries.firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
            }
        }
    }
}
