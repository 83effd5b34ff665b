package com.bd.android.shared.accessibility

import android.view.accessibility.AccessibilityEvent

/** Receives the callbacks of BdAccessibilityService (see BdAccessibilityService.registerListener). */
interface AccessibilityServiceListener {
    /** False until onServiceConnected has run; the service then connects it before the next event. */
    fun isInitialized(): Boolean

    fun onAccessibilityEvent(event: AccessibilityEvent)

    fun onServiceConnected(service: BdAccessibilityService)

    fun onDestroy()
}
