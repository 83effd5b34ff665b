/*
 * Wraps an optional SDK SMS alert as an intent payload object.
 */
package com.lantavia.evrovio.zenlavex.internal.model.notifications

import com.lantavia.zenlavex.sdk.commands.SMSAlert

data class ZenlaVexSmsAlertIntentPayload(val smsAlert: SMSAlert?)
