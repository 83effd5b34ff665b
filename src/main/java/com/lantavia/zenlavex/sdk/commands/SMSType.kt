package com.lantavia.zenlavex.sdk.commands

/** Whether an SMS was received or sent. */
enum class SMSType {
    /**
     * Carried in SMSAlert.smsType, so alerts can cover outgoing messages too.
     */
    RECEIVED,
    SENT
}
