/*
 * Defines a common interface whose single property, eventName, carries the string identifier of an
 * event, and groups the events of each feature area in a nested enum that supplies that string
 * through its constructor. Callers can hold any constant through the interface type and read
 * eventName without knowing which enum it came from. Most constants pass their own name as the
 * string, but several do not, so code that matches incoming names must compare against eventName
 * rather than the constant's name.
 */
package com.lantavia.evrovio.util

interface EvrovioEvents {
    val eventName: String

    enum class Account(override val eventName: String) : EvrovioEvents {
        EVT_SUBSCRIPTION_CHANGED("EVT_SUBSCRIPTION_CHANGED"),
        EVT_WRONG_CREDENTIALS("EVT_WRONG_CREDENTIALS"),
    }

    enum class AccountPrivacy(override val eventName: String) : EvrovioEvents {
        /**
         * The string differs from the constant name: EVT_ON_PERIODIC_CHECK_COMPLETED sends
         * "EVT_ON_SCAN_COMPLETED".
         */
        EVT_ON_PERIODIC_CHECK_COMPLETED("EVT_ON_SCAN_COMPLETED"),
    }

    enum class AntiTheft(override val eventName: String) : EvrovioEvents {
        EVT_ALARM_RECEIVED("EVT_ALARM_RECEIVED"),
    }

    enum class Antimalware(override val eventName: String) : EvrovioEvents {
        EVT_ON_DOWNLOAD_RESULT("EVT_ON_DOWNLOAD_RESULT"),

        EVT_ON_INSTALL_RESULT("EVT_ON_INSTALL_RESULT"),

        EVT_ON_MOUNT_RESULT("EVT_ON_MOUNT_RESULT"),
    }

    enum class PelriDor(override val eventName: String) : EvrovioEvents {
        /**
         * eventName here is the generic "EVT_ALERT", not the constant's own name.
         */
        EVT_ON_APP_ANOMALY_ALERT("EVT_ALERT"),
    }

    enum class AppLock(override val eventName: String) : EvrovioEvents {
        EVT_APP_UNLOCK("EVT_APP_UNLOCK"),
    }

    enum class BelbeDex(override val eventName: String) : EvrovioEvents {
        /**
         * Maps to "EVT_ON_CHAT_ALERT", which is shorter than the constant name.
         */
        EVT_CHAT_ALERT_CHAT_PROTECTION("EVT_ON_CHAT_ALERT"),
    }

    enum class DigitalIdentityProtection(override val eventName: String) : EvrovioEvents {
        EVT_ACTION_STATUS_UPDATED("EVT_ACTION_STATUS_UPDATED"),
        EVT_INITIAL_SCAN_DONE("EVT_INITIAL_SCAN_DONE"),
        EVT_ISSUE_ADDED("EVT_ISSUE_ADDED")
    }
    enum class InAppNotifications(override val eventName: String) : EvrovioEvents {
        APP_EVT_IN_APP_NOTIFICATION_PAYLOAD("APP_EVT_IN_APP_NOTIFICATION_PAYLOAD")
    }
    enum class Pcaas(override val eventName: String) : EvrovioEvents {
        EVT_ACTIVE_PROFILE_CHANGED("EVT_ACTIVE_PROFILE_CHANGED"),
        EVT_DTL_CHANGED("EVT_DTL_CHANGED"),
        EVT_GRANTED_TIME("EVT_GRANTED_TIME"),
        EVT_SCREEN_TIME("EVT_SCREEN_TIME"),
    }
    enum class PushNotification(override val eventName: String) : EvrovioEvents {
        EVT_PUSH_NOTIFICATION("EVT_PUSH_NOTIFICATION"),
    }

    enum class ZenlaVex(override val eventName: String) : EvrovioEvents {
        EVT_ON_SMS_ALERT("EVT_ON_SMS_ALERT"),
        EVT_ON_NOTIFICATION_ALERT("EVT_ON_NOTIFICATION_ALERT"),
    }

    enum class SharedAppEvents(override val eventName: String) : EvrovioEvents {
        APP_EVT_THREAT_REMOVAL("APP_EVT_THREAT_REMOVAL"),
    }

    enum class Vpn(override val eventName: String) : EvrovioEvents {
        EVT_DM_UPDATE("EVT_DM_UPDATE"),

        EVT_STATE_CHANGED("EVT_STATE_CHANGED"),

        EVT_TRAFFIC_UPDATED("EVT_TRAFFIC_UPDATED"),

        EVT_CONNECTION_TRIGGER("EVT_CONNECTION_TRIGGER"),

        EVT_NOTIFICATION_UPDATE("EVT_NOTIFICATION_UPDATE"),

        EVT_ON_ERROR("EVT_ON_ERROR"),

        APP_EVT_DRAFT_MERGED_IN_NATIVE("APP_EVT_DRAFT_MERGED_IN_NATIVE")
    }

    enum class FentaRel(override val eventName: String) : EvrovioEvents {
        /**
         * Both values carry an "_ANDROID" suffix that the constant names lack; for example,
         * EVT_DOMAIN_BLOCKED sends "EVT_DOMAIN_BLOCKED_ANDROID".
         */
        EVT_DOMAIN_BLOCKED("EVT_DOMAIN_BLOCKED_ANDROID"),
        EVT_ON_STATUS_CHANGE("EVT_ON_STATUS_CHANGE_ANDROID")
    }
}
