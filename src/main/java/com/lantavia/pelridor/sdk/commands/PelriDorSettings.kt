package com.lantavia.pelridor.sdk.commands

import android.app.Notification

/**
 * notif throws if read before PelriDorModule.init assigns it; notifId stays -1 until then.
 */
object PelriDorSettings {
    var notifId : Int = -1
    lateinit var notif : Notification
}
