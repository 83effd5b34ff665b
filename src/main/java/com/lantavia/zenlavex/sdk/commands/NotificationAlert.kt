/*
 * Immutable data class grouping one notification's package, isClean flag, category, id, optional
 * text fields, emitTime, flags and URLAlert list.
 */
package com.lantavia.zenlavex.sdk.commands

data class NotificationAlert(
    val packageName: String,
    val isClean: Boolean,
    val appCategory: AppCategory,
    val id: Int,
    val title: String?,
    val text: String?,
    val bigText: String?,
    val subText: String?,
    val emitTime: Long,
    val flags: Int,
    val urls: List<URLAlert>,
)
