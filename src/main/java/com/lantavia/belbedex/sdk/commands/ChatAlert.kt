/*
 * Payload of EVT_CHAT_ALERT: verdict, found URLs, origin app and emit time.
 */
package com.lantavia.belbedex.sdk.commands

data class ChatAlert(
    val isClean: Boolean,
    val appCategory: AppCategory,
    val urls: List<URLAlert>,
    val source: Source,
    val packageName: String,
    val emitTime: Long
)
