/*
 * Holds compile-time string constants in nested objects, grouping method names, slash-separated
 * service paths and request parameter keys.
 */
package com.lantavia.evrovio.util

object CloudRequestConstants {
    object Methods {
        const val ADD_TO_ISSUES_MGMT = "add"
        const val REMOVE_FROM_ISSUES_MGMT = "remove"
        const val LIST_SUBSCRIPTIONS = "list"
        const val GET_DEFAULTS = "getDefaults"
        const val KEEP_ALIVE_PING = "ping"
    }

    object Services {
        /**
         * Because these are const, each use site inlines the literal, so a changed value reaches
         * only code that is recompiled against it.
         */
        const val CONNECT_DEFAULT_APP_SETTINGS = "connect/default_app_settings"
        const val CONNECT_ISSUES_MGMT = "connect/issues_mgmt"
        const val CONNECT_SUBSCRIPTIONS = "connect/subscription"
        const val CONNECT_PING = "connect/ping"
    }

    object Params {
        const val ISSUES_MGMT_ISSUES_KEY = "issues"
        const val KEEP_ALIVE_PING_SERVICE_ID = "service_id"
        const val KEEP_ALIVE_PING_BUNDLE_ID = "bundle_id"
        const val KEEP_ALIVE_PING_SUBSCRIPTION_STATE = "subscription_state"
        const val KEEP_ALIVE_PING_OS = "os"
        const val KEEP_ALIVE_PING_OS_VERSION = "os_version"
        const val KEEP_ALIVE_PING_VERSION = "version"
    }
}
