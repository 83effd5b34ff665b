package app.antitheft.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import app.antitheft.InternalSettingsManager
import app.diagnostics.SdkLogger
import com.bd.android.shared.permission.PermissionUtils
import com.lantavia.antitheft.sdk.CloudMessageManager
import com.lantavia.antitheft.sdk.commands.AntitheftSettings
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import kotlinx.coroutines.delay
import time.Clock

/**
 * Helpers of the anti-theft location service.
 */
object ServiceUtils {

    private const val TAG = "AntiTheftServiceUtils"
    private const val CHANNEL_ID = "antitheft_service"
    private const val MAX_SEND_ATTEMPTS = 3
    private const val RETRY_DELAY_MILLIS = 60_000L

    /**
     * The service can run: location permission (background included from Android 10), location
     * services on, and from Android 13 the notification permission its foreground notification
     * needs.
     */
    fun hasLocationAccess(): Boolean {
        val context = EvroVioProvider.context
        if (PermissionUtils.hasNoLocationPermission(context) || PermissionUtils.hasNoLocationServices(context)) {
            return false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkCallingOrSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        return true
    }

    /**
     * Puts the service in the foreground as a location service, with the module's notification
     * (a plain one of its own when the host gave none). False when the system refuses.
     */
    fun startEmptyForegroundService2(service: Service): Boolean {
        val notification = AntitheftSettings.foregroundNotification ?: buildNotification(service)
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
        return try {
            ServiceCompat.startForeground(service, AntitheftSettings.notificationId, notification, type)
            true
        } catch (e: Exception) {
            SdkLogger.errorWithTag(TAG, "startForeground failed: ${e.message}")
            false
        }
    }

    private fun buildNotification(context: Context): android.app.Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Anti-Theft", NotificationManager.IMPORTANCE_MIN)
            )
        }
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .build()
    }

    /**
     * Sends the location to the cloud, trying up to three times a minute apart (then two); the
     * last-sync time is saved on success. The waits are delayed actions, so shutdown cancels them.
     */
    suspend fun sendLocationWithRetry(location: Location) {
        CloudMessageManager.runDelayed {
            for (attempt in 1..MAX_SEND_ATTEMPTS) {
                val statusCode = CloudMessageManager.sendLocateResult(EvroVioProvider.context, location)
                if (statusCode == 200) {
                    InternalSettingsManager.saveLocationLastSync(Clock.now())
                    return@runDelayed
                }
                SdkLogger.debugWithTag(TAG, "Location send failed ($statusCode), attempt $attempt/$MAX_SEND_ATTEMPTS")
                if (attempt < MAX_SEND_ATTEMPTS) {
                    delay(RETRY_DELAY_MILLIS * attempt)
                }
            }
        }
    }
}
