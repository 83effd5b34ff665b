/*
 * Carries one flag telling whether an account privacy scan found new leaks.
 */
package com.lantavia.evrovio.accountprivacy.internal.model.notifications

data class AccountPrivacyScanNotificationPayload(val newLeaksFound: Boolean)
