package com.lantavia.evrovio.belbedex.bridge.event_handler

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import com.squareup.moshi.Moshi

import com.lantavia.belbedex.sdk.commands.CHAT_PROTECTION
import com.lantavia.belbedex.sdk.commands.ChatAlert
import com.lantavia.belbedex.sdk.commands.URLAlert
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.BelbeDexSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.BelbeDexEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.helper.EventHandlersOverlaysShowHelper
import app.belbedex.BelbeDexSettingsSource
import com.lantavia.evrovio.belbedex.internal.model.notifications.BelbeDexThreatUrlAlertIntentPayload
import com.lantavia.evrovio.belbedex.internal.model.settings.feature.BelbeDexUrlAlertOverlaySettings
import com.lantavia.evrovio.framework.EvrovioNotificationsManager
import com.lantavia.evrovio.framework.EvrovioOverlaysManager
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.resolveAppIconByPackage
import com.lantavia.evrovio.util.resolveAppNameByPackage
import com.lantavia.evrovio.util.launchAppWithPayloadIntent
import com.lantavia.evrovio.util.createNotification
import com.lantavia.evrovio.util.createNotificationPendingIntent
import com.lantavia.evrovio.util.areAppOverlaysEnabled

import resources.StringIds

import belbedex.urlalert.UrlAlertOverlayBuilder
import notifications3.InAppNotificationEmitter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import java.util.Arrays

/**
 * Turns chat alert events into system notifications, in-app notifications and a single overlay.
 * Alerts are handled one at a time under a mutex.
 */
class BelbeDexEventHandlerImpl(
    private val context: Context,
    private val moshi: Moshi,
    private val settingsService: BelbeDexSettingsService,
    private val evrovioOverlaysManager: EvrovioOverlaysManager,
    private val evrovioNotificationsManager: EvrovioNotificationsManager,
    private val inAppNotificationsManager: InAppNotificationEmitter,
) : BelbeDexEventHandler {

    override fun isSupportedEventHandler(): Boolean = true

    /**
     * Only chat alert events are accepted; every other SDK event is reported as unsupported.
     */
    override fun isSupportedEvrovioSdkEvent(event: Events): Boolean = event is CHAT_PROTECTION.EVT_CHAT_ALERT

    /**
     * Handles events emitted by the SDK that are related to the chat protection module.
     *
     * This function processes the event based on the identifier,
     * and delegates the handling to the appropriate action handler.
     * Passing or emitting the events to the Evrovio dataflow,
     * it is handled inside the specific action handlers and if the event is not consumed in any way here.
     *
     *
     * @param eventId The identifier of the incoming event.
     * @param eventModelJson The JSON representation of the event model.
     * @param inForeground Indicates whether the app is in the foreground (true) or background (false).
     * @param eventEmitter A callback function for emitting event container models.
     */
    override suspend fun processEvent(
        eventId: String,
        eventModelJson: String,
        inForeground: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit,
    ) {
        when (eventId) {
            // Events are matched by the event class's fully qualified name. Any other id falls
            // through with no action.
            CHAT_PROTECTION.EVT_CHAT_ALERT::class.java.name -> {
                handleOnUrlReceivedAction(eventModelJson, eventEmitter)
            }
        }
    }

    /**
     * This is held so the card's button callbacks can dismiss the dialog that was created after
     * them. It is null whenever no overlay from this handler is open.
     */
    private var belbeDexAlertLinkAlertOverlayDialog: AlertDialog? = null

    @SuppressLint("DiscouragedApi")
    fun showBelbeDexUrlAlertOverlayDialog(
        overlaySettings: BelbeDexUrlAlertOverlaySettings,
        chatAlert: ChatAlert,
    ) {
        if (areAppOverlaysEnabled(context)) {
            // This flag is shared through EventHandlersOverlaysShowHelper. While one overlay is
            // open, later alerts get no overlay at all; they are not queued. Only their
            // notifications are shown.
            if (!EventHandlersOverlaysShowHelper.isZenlaVexLinkAlertOverlayDialogOpened) {
                // The overlay shows only the first unclean URL. Notifications, by contrast, are
                // created for every unclean URL in the alert.
                val urlAlert = chatAlert.urls.firstOrNull { !it.isClean }
                if (urlAlert != null) {
                    val threatAppName = resolveAppNameByPackage(context, chatAlert.packageName)
                    val overlayView =
                        UrlAlertOverlayBuilder.createCard(
                            context,
                            overlaySettings,
                            urlAlert.url,
                            threatAppName,
                            resolveAppIconByPackage(context, chatAlert.packageName),
                            BelbeDexLinkAlertContentHelper.resolveThreatLinkIcon(urlAlert.statusMessage),
                            BelbeDexLinkAlertContentHelper.resolveAlertTitle(
                                context,
                                urlAlert.statusMessage,
                                chatAlert.appCategory,
                                threatAppName,
                                chatAlert.source,
                            ),
                            BelbeDexLinkAlertContentHelper.resolveAdviceList(
                                context,
                                chatAlert.appCategory,
                                chatAlert.source,
                            ),
                            { view ->
                                run {
                                    // default behaviour of view details action
                                    overlaySettings.viewChatAlertThreatUrlDetailsActionId?.let { actionId ->
                                        handleViewThreatUrlDetailsAction(actionId, urlAlert, chatAlert)
                                        // The overlay is dismissed only when a details action id
                                        // is configured. With a null id, the details button does
                                        // nothing and the overlay stays open. Launch failures are
                                        // caught inside the handler, so dismissal still happens.
                                        belbeDexAlertLinkAlertOverlayDialog?.dismiss()
                                    }
                                }
                            },
                            { view ->
                                run {
                                    // default behaviour of close button action
                                    belbeDexAlertLinkAlertOverlayDialog?.dismiss()
                                }
                            },
                        )
                    val overlayDialogBuilder =
                        evrovioOverlaysManager.createOverlayDialogBuilder(
                            overlayView,
                            overlaySettings.commonThemeSettings,
                            DialogInterface.OnDismissListener {
                                // Clearing both the flag and the dialog reference is what lets the
                                // next alert show an overlay. Every dismissal path, including the
                                // close button, goes through this listener.
                                run {
                                    // Custom dismiss logic
                                    EventHandlersOverlaysShowHelper.isZenlaVexLinkAlertOverlayDialogOpened = false
                                    belbeDexAlertLinkAlertOverlayDialog = null
                                }
                            },
                        )
                    belbeDexAlertLinkAlertOverlayDialog =
                        evrovioOverlaysManager.createOverlayDialog(overlayDialogBuilder)
                    belbeDexAlertLinkAlertOverlayDialog?.show()
                    // The flag is set after show() and reset only by the dismiss listener above.
                    EventHandlersOverlaysShowHelper.isZenlaVexLinkAlertOverlayDialogOpened = true
                } else {
                    DebugLogger.w(
                        "$PLUGIN_TAG",
                        "showBelbeDexUrlAlertOverlayDialog - No threat url found in alert event",
                    )
                }
            }
        }
    }

    /**
     * This serializes alert handling, so the overlay-open flag and the dialog field are checked
     * and set by one event at a time. Mutex is not reentrant, so code under the lock must not lock
     * it again.
     */
    private val mutex = Mutex()

    /**
     * Processes an `URL` event.
     *
     * This suspending function handles an `EVT_CHAT_ALERT` event,
     * checking if it's a valid alert.
     * If the alert is not clean, it triggers notifications and overlays if the respective settings are available.
     * Emitting the events to the Evrovio dataflow is handled inside subordinate methods.
     *
     * @param eventModelJson json representation of the event model
     * @param eventEmitter a callback function to handle the event wrapper
     */
    private suspend fun handleOnUrlReceivedAction(
        eventModelJson: String,
        eventEmitter: (EventContainerModel, Boolean) -> Unit,
    ) {
        // Alert events are handled one at a time
        mutex.withLock {
            // Any failure, from decoding, casting or UI work, is logged and swallowed, so the
            // caller never sees an exception from one bad event.
            try {
                // This cast requires the settings service to also be an
                // BelbeDexSettingsSource. Otherwise the ClassCastException is caught
                // below and the event is dropped.
                val settings = (settingsService as BelbeDexSettingsSource).getSettings()
                // Moshi returns null for a JSON null and throws on malformed input. Both cases end
                // with nothing shown.
                val eventDecoded = moshi.adapter(EventContainerModel::class.java).fromJson(eventModelJson)
                eventDecoded?.let {
                    (it.event as CHAT_PROTECTION.EVT_CHAT_ALERT).let { belbeDexEventAlert ->
                        if (!belbeDexEventAlert.alert.isClean) {
                            // Notifications and the overlay are independent. Either is skipped,
                            // with an error log, when its settings are absent, and clean alerts
                            // trigger neither.
                            settings.chatAlertNotificationSettings?.let { notificationSettings ->
                                showBelbeDexUrlAlertNotifications(
                                    notificationSettings,
                                    belbeDexEventAlert.alert,
                                    eventEmitter,
                                )
                            } ?: DebugLogger.e(
                                "$PLUGIN_TAG showBelbeDexUrlAlertNotifications",
                                "failed - notification settings not available",
                            )
                            settings.threatUrlAlertOverlaySettings?.let { overlaySettings ->
                                // The dialog needs a Looper thread, so it is built on Main.
                                withContext(Dispatchers.Main) {
                                    showBelbeDexUrlAlertOverlayDialog(
                                        overlaySettings,
                                        belbeDexEventAlert.alert,
                                    )
                                }
                            } ?: DebugLogger.e(
                                "$PLUGIN_TAG showBelbeDexUrlAlertOverlayDialog",
                                "failed - overlay settings not available",
                            )
                        }
                    }
                }
            } catch (ex: Throwable) {
                DebugLogger.e("$PLUGIN_TAG handleOnUrlReceivedAction", "failed", ex)
            }
        }
    }

    /**
     * Handles the action to view details of a URL threat.
     *
     * This function is invoked when a user taps on the "View Details" button
     * within the `URL` threat overlay.
     * It launches the app with a payload carrying the relevant `URL` threat information.
     *
     * @param overlayViewDetailsActionId The identifier used as the system id of the payload.
     * @param urlAlert The `URLAlert` object containing data about the threat.
     */
    private fun handleViewThreatUrlDetailsAction(
        overlayViewDetailsActionId: Int,
        urlAlert: URLAlert,
        chatAlert: ChatAlert,
    ) {
        try {
            // Build the payload for the launch intent
            val intentPayload =
                resolveIntentPayload(
                    overlayViewDetailsActionId,
                    null,
                    urlAlert,
                    chatAlert,
                )
            val encodedIntentPayload = moshi.adapter(NotificationPayload::class.java).toJson(intentPayload)
            launchAppWithPayloadIntent(context, encodedIntentPayload)
        } catch (ex: Exception) {
            // A failed launch is only printed, so the user sees no error when the details screen
            // cannot be opened.
            ex.printStackTrace()
        }
    }

    /**
     * Resolves the notification payload for a given URL alert.
     *
     * @param systemId             The unique identifier for the notification.
     * @param inAppNotificationId  The unique identifier for the in-app notification.
     * @param urlAlert             The [URLAlert] object containing information about the URL alert.
     * @return [NotificationPayload] object containing data for displaying the notification.
     */
    private fun resolveIntentPayload(
        systemId: Int,
        inAppNotificationId: Int?,
        urlAlert: URLAlert,
        chatAlert: ChatAlert,
    ): NotificationPayload {
        val eventPayload = moshi.adapter(BelbeDexThreatUrlAlertIntentPayload::class.java)
        // The alert is rebuilt carrying only the selected URL, so the opened screen receives just
        // that threat. Its other fields are copied unchanged. The resulting JSON is embedded as a
        // string inside NotificationPayload.
        val eventDecodedPayloadString =
            eventPayload.toJson(
                BelbeDexThreatUrlAlertIntentPayload(
                    ChatAlert(
                        chatAlert.isClean,
                        chatAlert.appCategory,
                        listOf(urlAlert),
                        chatAlert.source,
                        chatAlert.packageName,
                        chatAlert.emitTime,
                    ),
                ),
            )
        DebugLogger.d("$PLUGIN_TAG", "resolveIntentPayload $systemId, $inAppNotificationId, ")
        val notificationPayload =
            NotificationPayload(
                systemId,
                System.currentTimeMillis().toString(),
                inAppNotificationId?.toString(),
                eventDecodedPayloadString,
            )
        return notificationPayload
    }

    /**
     * Shows notifications for chat protection URL alerts.
     *
     * This function filters the URLs contained in a given `ChatAlert`,
     * identifying any that are not deemed "clean."
     * For each unclean URL,
     * it creates and displays a corresponding notification using the provided settings.
     * If any URLs are marked as "clean,"
     * they are skipped.
     * If no unclean URLs are found,
     * a warning message is logged.
     *
     * @param notificationSettings  The notification settings used to configure the appearance and behavior of the URL alert notifications.
     * @param chatAlert The `ChatAlert` object containing the list of URLs to be analyzed for potential threats.
     */
    private fun showBelbeDexUrlAlertNotifications(
        notificationSettings: NotificationSettings,
        chatAlert: ChatAlert,
        eventEmitter: (EventContainerModel, Boolean) -> Unit,
    ) {
        val urls = arrayListOf<URLAlert>()
        chatAlert.urls.forEach { link -> if (!link.isClean) urls.add(link) }
        // An alert whose URLs are all clean produces no notifications, only this warning.
        if (urls.isEmpty()) {
            DebugLogger.w("$PLUGIN_TAG", "showBelbeDexUrlAlertNotifications - No threat url found in alert event")
            return
        }
        urls.forEach { link ->
            val notification =
                createBelbeDexThreatUrlNotification(
                    context,
                    notificationSettings,
                    link,
                    chatAlert,
                    eventEmitter,
                )
            // A null skips only this URL; later unclean URLs still get their notification. The
            // in-app notification for the failing URL has already been emitted by then.
            notification?.let { (notification, notificationSystemId) ->
                evrovioNotificationsManager.attemptShowNotification(
                    context,
                    notification,
                    notificationSystemId,
                )
            } ?: return@forEach
        }
    }

    /**
     * Creates a notification for a chat protection URL alert.
     *
     * This function generates a notification to inform the user about a potentially malicious `URL` found in their chat.
     * It constructs the notification content based on the `URL` threat type, the application category where the `URL`
     * was detected, and the message source. The notification includes a pending intent to navigate the user to the app
     * for further details or action.
     *
     * @param context The context of the application.
     * @param notificationSettings The representation of the settings for the messages alert notifications.
     * @param urlAlert The alert details for the malicious `URL`.
     * @param chatAlert The chat message alert containing context about the detected `URL`.
     * @param eventEmitter A callback function to handle the event wrapper.
     * @return A pair containing the built notification and its system ID, or null if the notification could not be created.
     */
    private fun createBelbeDexThreatUrlNotification(
        context: Context,
        notificationSettings: NotificationSettings,
        urlAlert: URLAlert,
        chatAlert: ChatAlert,
        eventEmitter: (EventContainerModel, Boolean) -> Unit,
    ): Pair<Notification, Int>? {
        val category = chatAlert.appCategory
        val eventEmitTime = chatAlert.emitTime
        // The id is stable for the same settings id, URL and emit time. For string arrays,
        // Arrays.hashCode gives 31*(31*(31+h1)+h2)+h3, where h1 to h3 are the String hash codes.
        // Repeats of one URL in the same alert therefore share an id, and unrelated inputs can
        // collide.
        val notificationSystemId =
            Arrays.hashCode(listOf(notificationSettings.id.toString(), urlAlert.url, eventEmitTime.toString()).toTypedArray())
        val content =
            BelbeDexLinkAlertContentHelper.resolveNotificationContent(
                context,
                category,
                chatAlert.source,
                urlAlert.statusMessage,
            )
        val notificationPayload = resolveIntentPayload(notificationSystemId, notificationSettings.id, urlAlert, chatAlert)
        // The in-app notification is emitted before the system notification is built, so it is
        // sent even when createNotification returns null.
        inAppNotificationsManager.emitNotification(notificationPayload, eventEmitter)
        val pendingIntent =
            createNotificationPendingIntent(
                context,
                Arrays.hashCode(listOf("600", urlAlert.url, eventEmitTime.toString()).toTypedArray()),
                moshi.adapter(NotificationPayload::class.java).toJson(notificationPayload),
            )
        return createNotification(
            context,
            context.getString(StringIds.notificationTitle),
            content,
            notificationSettings.iconResName,
            notificationSettings.iconResDefType,
            notificationSettings.channelSettings,
            pendingIntent = pendingIntent,
            channelImportance = 5,
        )?.also { it.visibility = 1 }?.let { notification -> Pair(notification, notificationPayload.notificationId) }
    }

    /**
     * This always throws. The handler emits its own events from processEvent, so callers must not
     * route through this method.
     */
    @Throws(IllegalAccessException::class)
    override fun shouldSendEventToApp(event: Events, isForegroundEventsDataFlow: Boolean?): Boolean =
        throw IllegalAccessException("BelbeDexEventHandler - shouldSendEventToApp - not supported")

    /**
     * This always throws, like shouldSendEventToApp, and has no fallback result.
     */
    @Throws(IllegalAccessException::class)
    override fun transformEventAndWrapWithEventContainerModel(event: Events): EventContainerModel? =
        throw IllegalAccessException("BelbeDexEventHandler - transformEventAndWrapWithEventContainerModel - not supported")
}
