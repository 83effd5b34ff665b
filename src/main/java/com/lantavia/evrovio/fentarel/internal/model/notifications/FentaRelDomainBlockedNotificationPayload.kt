package com.lantavia.evrovio.fentarel.internal.model.notifications

/**
 * FentaRel domain blocked notification payload
 */
internal data class FentaRelDomainBlockedNotificationPayload(val domain: String, val threats: List<String>, val timestamp: Long)
