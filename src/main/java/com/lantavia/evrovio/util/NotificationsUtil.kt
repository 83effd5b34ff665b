/*
 * Builds Android notifications and their channels from settings objects. createNotification and
 * getPermanentNotification first resolve a small icon through getAppIconResourceIdFromContext and
 * return null when the id is not above zero. Otherwise they make sure the channel exists through
 * createNotificationChannel, which does nothing below Android O, and then fill a
 * NotificationCompat.Builder. createOrUpdateProgressNotification takes a resolved icon id
 * directly. Click handling comes from createNotificationPendingIntent, which targets the activity
 * class in ActivityHolder or else the package launch intent. createRevokedVpnNotificationFromApp
 * chains these steps: it parses JSON settings, serializes a payload, builds a pending intent and
 * then calls createNotification.
 */
package com.lantavia.evrovio.util

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import app.settings.ActivityHolder
import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.model.settings.common.notification.NotificationActionSettings
import com.lantavia.evrovio.model.settings.common.notification.NotificationChannelSettings
import com.lantavia.evrovio.model.settings.common.notification.NotificationChannelType
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import androidx.core.app.NotificationCompat
import org.json.JSONObject
import resources.R
import androidx.core.os.bundleOf

/**
 * Looks the resource up by name in the app's own package. When that gives 0, it tries mipmap
 * launcher_icon and then mipmap ic_launcher. The result is 0 only when all three lookups fail, and
 * callers treat 0 as "build nothing". Example: if drawable "ic_stat" is missing and launcher_icon
 * exists, the launcher_icon id is returned.
 */
@SuppressLint("DiscouragedApi")
fun getAppIconResourceIdFromContext(context: Context, resName: String, resDefType: String): Int {
    val appIconResourceIdFromContext =
        context.resources.getIdentifier(resName, resDefType, context.packageName)
    if (appIconResourceIdFromContext == 0) {
        DebugLogger.d(
            PLUGIN_TAG,
            "getMipmapAppIconResourceIdFromContext - try fallback to default launcher_icon"
        )
        var defaultMipmapResourceName =
            context.resources.getIdentifier("launcher_icon", "mipmap", context.packageName)
        if(defaultMipmapResourceName == 0){
            DebugLogger.d(
                PLUGIN_TAG,
                "getMipmapAppIconResourceIdFromContext - try fallback to default ic_launcher"
            )
            defaultMipmapResourceName =
                context.resources.getIdentifier("ic_launcher", "mipmap", context.packageName)
        }
        // Only logs here; the 0 is still returned to the caller.
        if (defaultMipmapResourceName == 0) {
            DebugLogger.d(
                PLUGIN_TAG,
                "The 'R.$resDefType.$resName' value it's not defined in project's Android resources file."
            )
        }
        return defaultMipmapResourceName
    }
    return appIconResourceIdFromContext
}

/**
 * Registers the channel on Android O and newer; below O there are no channels, so nothing happens.
 * Importance defaults to IMPORTANCE_LOW. Builders call this on each build, so registering an
 * existing id again is routine. In that case the platform updates the name and description but
 * keeps the importance the channel was first created with.
 */
fun createNotificationChannel(
    context: Context,
    channelSettings: NotificationChannelSettings,
    channelImportance: Int? = null
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        DebugLogger.d(PLUGIN_TAG, "createNotificationChannel ${channelSettings.name}")
        val channel = NotificationChannel(
            channelSettings.id,
            channelSettings.name,
            channelImportance ?: NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = channelSettings.description
            setShowBadge(channelSettings.shouldShowBadge)
        }
        // getSystemService can return null, and then the registration is skipped without an error.
        val notificationManager = androidx.core.content.ContextCompat.getSystemService(context, NotificationManager::class.java)
        notificationManager?.createNotificationChannel(channel)
    }
}

/**
 * Returns null without touching the channel when the icon lookup gives 0. Unset options fall back
 * to category CATEGORY_SERVICE, priority 1, auto-cancel true, and no style or actions.
 * channelImportance only takes effect the first time the channel id is registered.
 */
fun createNotification(
    context: Context,
    notificationTitle: String,
    notificationMessage: String?,
    notificationIconResName: String,
    notificationIconResDefType: String,
    channelSettings: NotificationChannelSettings,
    bigTextStyle: Boolean = false,
    pendingIntent: PendingIntent? = null,
    channelImportance: Int? = null,
    notificationPriority: Int? = null,
    notificationAutoCancel: Boolean? = null,
    notificationCategory: String? = null,
    notificationActions: List<NotificationActionSettings>? = null
): Notification? {
    val appIconResourceIdFromContext =
        getAppIconResourceIdFromContext(context, notificationIconResName, notificationIconResDefType)
    if (appIconResourceIdFromContext > 0) {
        createNotificationChannel(context, channelSettings, channelImportance)
        val notificationBuilder = NotificationCompat.Builder(context, channelSettings.id)
            .setContentTitle(notificationTitle)
            .setContentText(notificationMessage)
            .setCategory(notificationCategory ?: Notification.CATEGORY_SERVICE)
            .setSmallIcon(appIconResourceIdFromContext)
            .setPriority(notificationPriority ?: 1)
            .setChannelId(channelSettings.id)
            .setContentIntent(pendingIntent)
            .setAutoCancel(notificationAutoCancel ?: true)
        if (bigTextStyle) {
            notificationBuilder.setStyle(NotificationCompat.BigTextStyle())
        }
        notificationActions?.let {
            for (action in it) {
                // An action without iconRes gets icon 0, meaning no icon resource.
                notificationBuilder.addAction(
                    action.iconRes ?: 0, action.title, action.pendingIntent
                )
            }
        }
        return notificationBuilder.build()
    }
    return null
}

/**
 * Builds a service notification that is ongoing, is not cancelled on tap, has category service and
 * priority 1. Its channel gets the default IMPORTANCE_LOW. The click intent carries no payload,
 * and requestCode keeps it apart from other PendingIntents that open the same activity.
 */
@SuppressLint("WrongConstant")
fun getPermanentNotification(
    context: Context,
    notificationTitle: String,
    notificationMessage: String,
    notificationIconResName: String,
    notificationIconResDefType: String,
    channelSettings: NotificationChannelSettings,
    requestCode: Int
): Notification? {
    val appIconResourceIdFromContext =
        getAppIconResourceIdFromContext(context, notificationIconResName, notificationIconResDefType)
    if (appIconResourceIdFromContext > 0) {
        DebugLogger.d(PLUGIN_TAG, "PermanentNotification - created by service")
        createNotificationChannel(context, channelSettings)
        val pendingIntent = createNotificationPendingIntent(context, requestCode)
        return NotificationCompat.Builder(context, channelSettings.id)
            .setContentTitle(notificationTitle)
            .setContentText(notificationMessage)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(appIconResourceIdFromContext)
            .setPriority(1)
            .setChannelId(channelSettings.id)
            .setAutoCancel(false)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setForegroundServiceBehavior(1)
            .build()
    }
    return null
}

/**
 * Maps each channel type to its id and its localized name and description strings, with badges off
 * unless shouldShowBadge says otherwise. Returns null below Android O. The when is an expression
 * over the enum with no else branch, so a new NotificationChannelType constant will not compile
 * until it gets a branch here.
 */
fun createNotificationChannelSettings(
    context: Context,
    notificationChannelType: NotificationChannelType,
    shouldShowBadge: Boolean? = null
): NotificationChannelSettings? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return null
    }
    DebugLogger.d(PLUGIN_TAG, "createNotificationChannelSettings ${notificationChannelType.id}")
    return when (notificationChannelType) {
        NotificationChannelType.APP_STATE -> NotificationChannelSettings(
            notificationChannelType.id,
            context.getString(R.string.notification_channel_app_state_name),
            context.getString(R.string.notification_channel_app_state_description),
            shouldShowBadge ?: false
        )
        NotificationChannelType.FEATURE_ACTIVATION -> NotificationChannelSettings(
            notificationChannelType.id,
            context.getString(R.string.notification_channel_feature_activation_name),
            context.getString(R.string.notification_channel_feature_activation_description),
            shouldShowBadge ?: false
        )
        NotificationChannelType.PROTECTION_STATUS -> NotificationChannelSettings(
            notificationChannelType.id,
            context.getString(R.string.notification_channel_protection_status_name),
            context.getString(R.string.notification_channel_protection_status_description),
            shouldShowBadge ?: false
        )
        NotificationChannelType.SECURITY -> NotificationChannelSettings(
            notificationChannelType.id,
            context.getString(R.string.notification_channel_security_name),
            context.getString(R.string.notification_channel_security_description),
            shouldShowBadge ?: false
        )
        NotificationChannelType.HIGH_PRIORITY -> NotificationChannelSettings(
            notificationChannelType.id,
            context.getString(R.string.notification_channel_high_priority_name),
            context.getString(R.string.notification_channel_high_priority_description),
            shouldShowBadge ?: false
        )
    }
}

/**
 * Build notification pending intent used to handle notification clicks.
 * Targets the registered activity class, or the app's launch activity when none is set.
 *
 * @param context caller application context
 * @param requestCode to generate unique PendingIntent
 * @param notificationPayloadJson JSON string payload
 *
 * @return new pending intent response, or null when no intent can be resolved
 */
fun createNotificationPendingIntent(
    context: Context,
    requestCode: Int,
    notificationPayloadJson: String? = null
): PendingIntent? {
    val activity = ActivityHolder.currentActivityClass
    // An activity class registered in ActivityHolder takes precedence. Otherwise the launch intent
    // is used, and it is null when the package has no launcher activity.
    val intent = activity?.let { Intent(context, it) }
        ?: context.packageManager.getLaunchIntentForPackage(context.packageName)
    if (intent != null) {
        intent.apply {
            // This assignment replaces any flags the launch intent already carried and leaves only
            // CLEAR_TOP. If the target activity is already running, the activities above it are
            // closed.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            // A null or blank payload adds no extra, so the receiving activity finds no "payload"
            // key at all.
            if (!notificationPayloadJson.isNullOrBlank()) {
                putExtras(bundleOf("payload" to notificationPayloadJson))
            }
        }
        // With FLAG_UPDATE_CURRENT, a later call with the same requestCode and target returns the
        // existing PendingIntent with its extras replaced. Example: if requestCode 7 is built with
        // payload A and then with payload B, both notifications open with B.
        return PendingIntent.getActivity(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
    DebugLogger.d(PLUGIN_TAG, "createNotificationPendingIntent failed - intent is null")
    return null
}

/**
 * Creates or updates an existing progress notification
 */
fun createOrUpdateProgressNotification(
    isCreateFlow: Boolean = false,
    isCompletedFlow: Boolean = false,
    context: Context,
    notificationTitle: String,
    notificationMessage: String,
    maxProgress: Int = 100,
    progress: Int = 0,
    indeterminateProgress: Boolean = false,
    notificationAppIconResId: Int,
    channelSettings: NotificationChannelSettings,
    pendingIntent: PendingIntent? = null
): Notification? {
    // Returns null when the given icon id is not positive. The channel is registered only on the
    // create flow, so an update relies on an earlier create call having registered it.
    return if (notificationAppIconResId > 0) {
        if (isCreateFlow) {
            // Create new notification channel (if needed)
            createNotificationChannel(context, channelSettings = channelSettings)
        }
        // setProgress is called twice, and the later call wins. On completion it sets max 0,
        // progress 0 and determinate, which removes the bar. Otherwise it repeats the given
        // values; for example, max 100 with progress 40 shows the bar at 40 percent.
        NotificationCompat.Builder(context, channelSettings.id)
            .setContentTitle(notificationTitle)
            .setContentText(notificationMessage)
            .setProgress(maxProgress, progress, indeterminateProgress)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setSmallIcon(notificationAppIconResId)
            .setPriority(1)
            .setChannelId(channelSettings.id)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOngoing(false)
            .setProgress(
                if (isCompletedFlow) 0 else maxProgress,
                if (isCompletedFlow) 0 else progress,
                !isCompletedFlow && indeterminateProgress
            )
            .build()
    } else {
        null
    }
}

/**
 * Returns the notification together with settings.id, which is also used as the PendingIntent
 * request code. Returns null when the JSON is null, when the settings fail to parse, or when no
 * icon resolves.
 */
fun createRevokedVpnNotificationFromApp(
    context: Context,
    moshi: com.squareup.moshi.Moshi,
    revokedVpnNotificationSettingsJson: JSONObject?
): Pair<Notification, Int>? {
    revokedVpnNotificationSettingsJson?.toString()?.let { notificationSettingsString ->
        NotificationSettings.createSettings(
            notificationSettingsString,
            moshi
        )?.let { settings ->
            val payload =
                NotificationPayload(settings.id, System.currentTimeMillis().toString())
            // The payload pairs the settings id with the current time in milliseconds as text. It
            // is serialized with the same Moshi instance and travels as the "payload" extra of the
            // click intent.
            val notificationPayload =
                moshi.adapter(NotificationPayload::class.java).toJson(payload)
            val pendingIntent =
                createNotificationPendingIntent(context, settings.id, notificationPayload)
            // Only the title, message, icon and channel come from the settings; every other option
            // keeps the defaults of createNotification.
            val notification = createNotification(context = context,
                notificationTitle = settings.title,
                notificationMessage = settings.message,
                notificationIconResName = settings.iconResName,
                notificationIconResDefType = settings.iconResDefType,
                channelSettings = settings.channelSettings,
                bigTextStyle = false,
                pendingIntent = pendingIntent
            )
            if (notification != null) {
                return Pair(notification, settings.id)
            }
        }
    }
    return null
}
