/*
 * Carries the optional chat alert attached to a threat URL alert intent.
 */
package com.lantavia.evrovio.belbedex.internal.model.notifications

import com.lantavia.belbedex.sdk.commands.ChatAlert

internal data class BelbeDexThreatUrlAlertIntentPayload(
	val chatAlert: ChatAlert?
)
