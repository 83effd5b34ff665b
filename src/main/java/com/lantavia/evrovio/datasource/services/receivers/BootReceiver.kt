/*
 * Restarts EvrovioSdkBackgroundService after the device boots or the app is updated. onReceive
 * filters the system action and passes the application context to startServiceOnBoot. That method
 * tries a plain startService first and then falls back through a chain of further attempts.
 * areNotificationsEnabled2 and isPermanentNotificationRequired decide whether a foreground start
 * is tried. Start failures are caught and logged rather than propagated.
 */
package com.lantavia.evrovio.datasource.services.receivers

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.os.bundleOf
import com.lantavia.evrovio.background_service.EvrovioSdkBackgroundService
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.PermanentNotificationDriver

class BootReceiver : BroadcastReceiver() {

    /**
     * rootSystemAction is the system action that triggered the start, and it is passed to the
     * service as the ROOT_SYSTEM_ACTION extra. The service action string marks this as a boot-time
     * start.
     */
    private fun startServiceOnBoot(context: Context, rootSystemAction: String) {
        val startServiceIntent = Intent(context, EvrovioSdkBackgroundService::class.java)
        startServiceIntent.action = "ACTION_START_EVROVIO_SERVICE_ON_BOOT_COMPLETED"
        startServiceIntent.putExtras(
            bundleOf("ROOT_SYSTEM_ACTION" to rootSystemAction)
        )

        try {
            DebugLogger.i(
                PLUGIN_TAG,
                "BootReceiver - onReceive - call startService from background"
            )
            // On success the method ends here. Only a thrown exception, such as a background start
            // that the system refuses, enters the fallback chain below.
            context.startService(startServiceIntent)
            return
        } catch (startServiceError: Exception) {

            DebugLogger.w(
                PLUGIN_TAG,
                "BootReceiver - onReceive - Failed to call startService from background - error: $startServiceError"
            )

            // Background start refused: use a foreground service when notifications allow it, else retry startService
            if (areNotificationsEnabled2(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                try {
                    // Even with notifications enabled on API 26 and later, a foreground start
                    // happens only when PermanentNotificationDriver reports that a permanent
                    // notification is required. Otherwise the service is not started at all, and
                    // no startService retry follows.
                    if (isPermanentNotificationRequired(context)) {
                        DebugLogger.i(
                            PLUGIN_TAG,
                            "BootReceiver - onReceive - call startForegroundService from background - notifications ON"
                        )
                        context.startForegroundService(startServiceIntent)
                    } else {
                        DebugLogger.i(
                            PLUGIN_TAG,
                            "BootReceiver - onReceive - no call startForegroundService from background - permanent notification N/A"
                        )
                    }
                } catch (startForegroundServiceError: Exception) {
                    DebugLogger.w(
                        PLUGIN_TAG,
                        "BootReceiver - onReceive - Failed to call startForegroundService from background - notifications ON - error: $startForegroundServiceError"
                    )
                    // The foreground start also failed, so one last plain startService is
                    // attempted. Its failure is only logged.
                    try {
                        context.startService(startServiceIntent)
                    } catch (fallbackStartServiceError: Exception) {
                        DebugLogger.w(
                            PLUGIN_TAG,
                            "BootReceiver - onReceive - Failed to call Fallback startService - from background - notifications ON - error: $fallbackStartServiceError"
                        )
                    }
                }
            } else {
                // This branch is reached with notifications off or on an API level below 26. A
                // second failure here leaves the service unstarted.
                try {
                    context.startService(startServiceIntent)
                } catch (fallbackStartServiceError: Exception) {
                    DebugLogger.w(
                        PLUGIN_TAG,
                        "BootReceiver - onReceive - Failed to call second Fallback startService - from background - notifications OFF - error: $fallbackStartServiceError"
                    )
                }
            }
        }
    }

    /**
     * Reads NotificationManager.areNotificationsEnabled. If the lookup or the cast throws, the
     * default false is returned, which sends startServiceOnBoot down the plain-retry branch.
     */
    private fun areNotificationsEnabled2(context: Context): Boolean {
        var areNotificationsEnabled = false
        try {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            areNotificationsEnabled = notificationManager.areNotificationsEnabled()
        } catch (e: Exception) {
            DebugLogger.w(
                PLUGIN_TAG,
                "BootReceiver - onReceive - Failed to evaluate if Notifications are Enabled: $areNotificationsEnabled"
            )
        }
        DebugLogger.i(
            PLUGIN_TAG,
            "BootReceiver - onReceive - areNotificationsEnabled: $areNotificationsEnabled"
        )
        return areNotificationsEnabled
    }

    /**
     * A new PermanentNotificationDriver is created on each call, and its result is logged and
     * returned unchanged.
     */
    private fun isPermanentNotificationRequired(context: Context): Boolean {
        val isPermanentNotificationRequired = PermanentNotificationDriver()
            .resolveIsPermanentNotificationRequired(context)
        DebugLogger.i(
            PLUGIN_TAG,
            "BootReceiver - canLaunchForegroundServiceWithNotification - isPermanentNotificationRequired: $isPermanentNotificationRequired"
        )
        return isPermanentNotificationRequired
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A null action is ignored, and any action other than the three below does nothing.
        intent.action?.let { intentAction ->
            when (intentAction) {
                Intent.ACTION_BOOT_COMPLETED,
                "android.intent.action.QUICKBOOT_POWERON",
                Intent.ACTION_MY_PACKAGE_REPLACED -> {
                    DebugLogger.i(
                        PLUGIN_TAG,
                        "BootReceiver - onReceive - intent action received: $intentAction"
                    )
                    // The application context is passed so that the start is not tied to the
                    // receiver's own context.
                    startServiceOnBoot(context.applicationContext, intentAction)
                }
            }
        }
    }
}
