/*
 * Immutable record of one scanned SMS, carried to listeners by the EVT_ON_SMS_ALERT event.
 */
package com.lantavia.zenlavex.sdk.commands

/**
 * Being a data class, equality and copy() cover all twelve fields.
 */
data class SMSAlert(
    val packageName: String,
    val smsBody: String,
    val smsAddress: String,
    val appCategory: AppCategory,
    val isClean: Boolean,
    val emitTime: Long,
    val smsType: SMSType,
    val simSlot: Int,
    val urls: List<URLAlert>,
    val isDetectedBySMSClustering: Boolean,
    val smsClusteringResponse: List<String>,
    val isRCS: Boolean
)
