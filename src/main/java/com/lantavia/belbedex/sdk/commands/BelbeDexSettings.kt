package com.lantavia.belbedex.sdk.commands

import android.app.Notification

internal object BelbeDexSettings {

    /**
     * Reading this before BelbeDexModule.init assigns it throws.
     */
    lateinit var notif: Notification

    /**
     * Stays -1 until init assigns the real id.
     */
    var notifId = -1
}
