/*
 * Turns scam-alert events for SMS messages and other apps' notifications into user-facing
 * warnings. processEvent picks the alert type from the event id, and handleOnUrlReceivedAction
 * decodes the JSON and acts only on alerts marked not clean. For those it posts one system
 * notification per unclean URL (each also sent as an in-app notification) and then shows one
 * overlay dialog for the first unclean URL on the main thread. A mutex runs events one at a time,
 * and the overlay's open state is kept in both a field and a shared flag in
 * EventHandlersOverlaysShowHelper, which the dialog's dismiss callback clears. Both the
 * notification tap and the overlay's details button carry a NotificationPayload built by
 * resolveIntentPayload.
 */
package com.lantavia.evrovio.zenlavex.bridge.event_handler

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import androidx.appcompat.app.AlertDialog
import overlays.ScamAlertOverlayViewFactory
import com.squareup.moshi.Moshi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import resources.R
import notifications3.InAppNotificationEmitter
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.ZenlaVexSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.ZenlaVexEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.helper.EventHandlersOverlaysShowHelper
import com.lantavia.evrovio.framework.EvrovioNotificationsManager
import com.lantavia.evrovio.framework.EvrovioOverlaysManager
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import app.fenbelor.FeatureSettingsProvider
import com.lantavia.evrovio.zenlavex.internal.model.notifications.ZenlaVexNotificationAlertIntentPayload
import com.lantavia.evrovio.zenlavex.internal.model.notifications.ZenlaVexSmsAlertIntentPayload
import com.lantavia.evrovio.zenlavex.internal.model.settings.feature.ZenlaVexUrlAlertOverlaySettings
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.resolveAppIconByPackage
import com.lantavia.evrovio.util.resolveAppNameByPackage
import com.lantavia.evrovio.util.launchAppWithPayloadIntent
import com.lantavia.evrovio.util.createNotification
import com.lantavia.evrovio.util.createNotificationPendingIntent
import com.lantavia.evrovio.util.areAppOverlaysEnabled
import com.lantavia.zenlavex.sdk.commands.AppCategory
import com.lantavia.zenlavex.sdk.commands.NotificationAlert
import com.lantavia.zenlavex.sdk.commands.SCAM_ALERT
import com.lantavia.zenlavex.sdk.commands.SMSAlert
import com.lantavia.zenlavex.sdk.commands.SMSType
import com.lantavia.zenlavex.sdk.commands.URLAlert

/**
 * Implements ZenlaVexEventHandler with processEvent as its only working path; the two
 * transform/send methods below throw instead of returning.
 */
internal class ZenlaVexEventHandlerImpl(
    private val context: Context,
    private val moshi: Moshi,
    private val settingsService: ZenlaVexSettingsService,
    private val evrovioOverlaysManager: EvrovioOverlaysManager,
    private val evrovioNotificationsManager: EvrovioNotificationsManager,
    private val inAppNotificationsManager: InAppNotificationEmitter,
) : ZenlaVexEventHandler {

    /**
     * Holds each handleOnUrlReceivedAction call until the previous one has finished, including the
     * main-thread overlay step, so two alerts cannot race on the dialog field and the shared
     * opened flag.
     */
    private val mutex = Mutex()
    /**
     * Non-null only while an overlay built here is showing; it is assigned after creation and set
     * back to null by the callback given to createOverlayDialogBuilder.
     */
    private var zenlaVexLinkAlertOverlayDialog: AlertDialog? = null

    /**
     * Unconditionally reports this handler as supported.
     */
    override fun isSupportedEventHandler(): Boolean {
        return true
    }

    /**
     * Only the SMS and notification scam-alert events are accepted; any other Events subtype
     * returns false.
     */
    override fun isSupportedEvrovioSdkEvent(event: Events): Boolean {
        return event is SCAM_ALERT.EVT_ON_NOTIFICATION_ALERT ||
                event is SCAM_ALERT.EVT_ON_SMS_ALERT
    }

    /**
     * Always throws, so this handler cannot be used through the event-container transform path.
     */
    @Throws(IllegalAccessException::class)
    override fun transformEventAndWrapWithEventContainerModel(event: Events): EventContainerModel? {
        throw IllegalAccessException("ZenlaVexEventHandler - transformEventAndWrapWithEventContainerModel - not supported")
    }

    /**
     * Always throws, whatever the foreground flag is.
     */
    @Throws(IllegalAccessException::class)
    override fun shouldSendEventToApp(
        event: Events,
        isForegroundEventsDataFlow: Boolean?,
    ): Boolean {
        throw IllegalAccessException("ZenlaVexEventHandler - shouldSendEventToApp - not supported")
    }

    /**
     * eventId is compared with the fully qualified JVM class name of each event type; an id that
     * matches neither is silently ignored.
     */
    override suspend fun processEvent(
        eventId: String,
        eventModelJson: String,
        inForeground: Boolean,
        eventEmitter: (eventContainerModel: EventContainerModel, inForeground: Boolean) -> Unit,
    ) {
        when (eventId) {
            // The two booleans tell the shared handler which cast to apply, here SMS true and
            // notification false.
            SCAM_ALERT.EVT_ON_SMS_ALERT::class.java.name -> handleOnUrlReceivedAction(
                eventModelJson,
                true,
                false,
                eventEmitter
            )
            SCAM_ALERT.EVT_ON_NOTIFICATION_ALERT::class.java.name -> handleOnUrlReceivedAction(
                eventModelJson,
                false,
                true,
                eventEmitter
            )
        }
    }

    /**
     * Decodes the event, pulls out the matching alert and, if it is unclean, shows notifications
     * and then the overlay, each step depending on the settings being present.
     */
    private suspend fun handleOnUrlReceivedAction(
        eventModelJson: String,
        isFromZenlaVexSms: Boolean,
        isFromZenlaVexNotification: Boolean,
        eventEmitter: (eventContainerModel: EventContainerModel, inForeground: Boolean) -> Unit,
    ) {
        mutex.withLock {
            try {
                // A null decode result returns from the whole function; withLock releases the
                // mutex on that early return too. Malformed JSON throws instead and lands in the
                // catch below.
                val event =
                    moshi.adapter(EventContainerModel::class.java).fromJson(eventModelJson) ?: return
                // The cast relies on eventId matching the JSON content; a mismatched event throws
                // ClassCastException, which the catch below logs.
                val smsAlert: SMSAlert? =
                    if (isFromZenlaVexSms) (event.event as SCAM_ALERT.EVT_ON_SMS_ALERT).alert else null
                val notificationAlert: NotificationAlert? = if (isFromZenlaVexNotification)
                    (event.event as SCAM_ALERT.EVT_ON_NOTIFICATION_ALERT).alert else null

                // Comparing with false means a null alert yields null, not false, so only an alert
                // explicitly marked unclean goes on; clean alerts produce no output.
                if ((smsAlert?.isClean == false) || (notificationAlert?.isClean == false)) {
                    (settingsService as FeatureSettingsProvider).getSettings().let { settings ->
                        smsAlert?.let {
                            // With an SMS alert present, only the SMS notification settings are
                            // used; if they are null, an error is logged and no notification is
                            // posted.
                            settings.smsAlertNotificationSettings?.let {
                                showZenlaVexUrlAlertNotifications(
                                    notificationSettings = it,
                                    smsAlert = smsAlert,
                                    notificationAlert = null,
                                    eventEmitter = eventEmitter
                                )
                            } ?: run {
                                DebugLogger.e(
                                    "$PLUGIN_TAG showZenlaVexUrlAlertNotifications",
                                    "failed - notification settings for sms alert not available",
                                )
                            }
                        } ?: run {
                            // This branch runs only when smsAlert is null, because the SMS branch
                            // above always yields Unit, so a notification alert uses its own
                            // settings.
                            settings.notificationAlertNotificationSettings?.let {
                                showZenlaVexUrlAlertNotifications(
                                    notificationSettings = it,
                                    smsAlert = null,
                                    notificationAlert = notificationAlert,
                                    eventEmitter = eventEmitter
                                )
                            } ?: run {
                                DebugLogger.e(
                                    "$PLUGIN_TAG showZenlaVexUrlAlertNotifications",
                                    "failed - notification settings for notification alert not available",
                                )
                            }
                        }

                        // The overlay step runs after the notifications and whether or not they
                        // were posted; it still runs inside the lock, so the next event waits for
                        // the dialog to be shown.
                        settings.threatUrlAlertOverlaySettings?.let {
                            // The dialog needs a Looper thread, so it is built on Main.
                            withContext(Dispatchers.Main) { showZenlaVexUrlAlertOverlayDialog(it, smsAlert, notificationAlert,) }
                        } ?: run {
                            DebugLogger.e(
                                "$PLUGIN_TAG showZenlaVexUrlAlertOverlayDialog",
                                "failed - overlay settings not available",
                            )
                        }
                    }
                }
            } catch (e: Throwable) {
                // Any failure, including a bad cast or decode error, is logged and swallowed, so
                // processEvent never throws from here.
                DebugLogger.e(
                    "$PLUGIN_TAG handleOnUrlReceivedAction",
                    "failed",
                    e,
                )
            }
        }
    }

    /**
     * Posts one system notification for each URL in the unclean alert that is itself not clean; a
     * URL whose notification cannot be built is skipped and the loop continues.
     */
    private fun showZenlaVexUrlAlertNotifications(
        notificationSettings: NotificationSettings,
        smsAlert: SMSAlert?,
        notificationAlert: NotificationAlert?,
        eventEmitter: (eventContainerModel: EventContainerModel, inForeground: Boolean) -> Unit,
    ) {
        (smsAlert ?: notificationAlert)?.let {
            (if (smsAlert?.isClean == false) smsAlert.urls else if (notificationAlert?.isClean == false) notificationAlert.urls else null)
                ?.filter { url -> !url.isClean }?.takeIf { it.isNotEmpty() }
        }?.forEach { urlAlert ->
            createZenlaVexThreatUrlNotification(
                context = context,
                notificationSettings,
                urlAlert = urlAlert,
                smsAlert = smsAlert,
                notificationAlert = notificationAlert,
                statusMessage = urlAlert.statusMessage,
                eventEmitter = eventEmitter,
            )?.let { notification ->
                evrovioNotificationsManager.attemptShowNotification(
                    context = context,
                    notification.first,
                    notificationId = notification.second
                )
            } ?: return@forEach
        } ?: run {
            // Reached when no alert was given, the alert is clean, or it has no unclean URLs;
            // takeIf turns an empty filtered list into null so that case logs too.
            DebugLogger.w(
                PLUGIN_TAG,
                "showZenlaVexUrlAlertNotifications - No threat url found in alert event",
            )
        }
    }

    /**
     * Must run on the main thread because it builds and shows a dialog; handleOnUrlReceivedAction
     * calls it through withContext(Dispatchers.Main).
     */
    @SuppressLint("DiscouragedApi")
    fun showZenlaVexUrlAlertOverlayDialog(
        overlaySettings: ZenlaVexUrlAlertOverlaySettings,
        smsAlert: SMSAlert?,
        notificationAlert: NotificationAlert?,
    ) {
        // Skips everything when app overlays are disabled or another link-alert overlay is already
        // open, so at most one such overlay shows at a time.
        if (areAppOverlaysEnabled(context) && !EventHandlersOverlaysShowHelper.isZenlaVexLinkAlertOverlayDialogOpened &&
            (smsAlert != null || notificationAlert != null)
        ) {
            (smsAlert?.urls?.firstOrNull { url -> !url.isClean }
                ?: notificationAlert?.urls?.firstOrNull { url -> !url.isClean })?.let { url ->
                val scamType =
                    smsAlert?.appCategory ?: notificationAlert?.appCategory ?: AppCategory.OTHER
                // packageName prefers the SMS alert; the force-unwrap is reached only when
                // smsAlert is null, and then a URL was found in notificationAlert, so it is
                // non-null.
                val packageName = smsAlert?.packageName ?: notificationAlert!!.packageName
                val appName = resolveAppNameByPackage(context, packageName)
                val view = ScamAlertOverlayViewFactory.createZenlaVexThreatUrlAlertOverlayView(
                    context,
                    overlaySettings,
                    url = url.url,
                    appName = appName,
                    appIcon = resolveAppIconByPackage(context, packageName),
                    urlIcon = ZenlaVexLinkAlertContentHelper.resolveThreatLinkIcon(url.statusMessage),
                    title = ZenlaVexLinkAlertContentHelper.resolveAlertTitle(
                        context,
                        statusMessage = url.statusMessage,
                        appCategory = scamType,
                        sourceAppName = appName
                    ),
                    bulletTexts = ZenlaVexLinkAlertContentHelper.resolveAdviceList(
                        context,
                        scamType,
                    ),
                    onViewDetailsButtonClicked = {
                        (if (smsAlert != null) overlaySettings.viewSmsThreatUrlDetailsActionId
                        else overlaySettings.viewNotificationThreatUrlDetailsActionId)?.let {
                            // The details action id depends on the source: SMS alerts use the SMS
                            // id and all others the notification id. If that id is null, the
                            // button does nothing and the dialog stays open.
                            handleViewThreatUrlDetailsAction(
                                overlayViewDetailsActionId = it,
                                urlAlert = url,
                                smsAlert = smsAlert,
                                notificationAlert = notificationAlert,
                            )
                            // Dismissal happens only after the app launch has been attempted; that
                            // launch catches its own exceptions.
                            zenlaVexLinkAlertOverlayDialog?.dismiss()
                        }
                    },
                    onCloseButtonClicked = {
                        zenlaVexLinkAlertOverlayDialog?.dismiss()
                    },
                )
                // The third argument resets the shared opened flag and the dialog field when the
                // overlays manager invokes it, letting a later alert open a new overlay.
                val builder = evrovioOverlaysManager.createOverlayDialogBuilder(
                    view,
                    overlaySettings.commonThemeSettings,
                    {
                        EventHandlersOverlaysShowHelper.isZenlaVexLinkAlertOverlayDialogOpened = false
                        zenlaVexLinkAlertOverlayDialog = null
                    }
                )
                // The dialog reference is stored before showing so the button callbacks, which
                // read the field later, can dismiss it.
                zenlaVexLinkAlertOverlayDialog = evrovioOverlaysManager.createOverlayDialog(builder)
                zenlaVexLinkAlertOverlayDialog?.show()
                // Set after show, so the check at the top of this method blocks any further
                // overlay until the reset callback runs.
                EventHandlersOverlaysShowHelper.isZenlaVexLinkAlertOverlayDialogOpened = true
            } ?: run {
                DebugLogger.w(
                    PLUGIN_TAG,
                    "showZenlaVexUrlAlertOverlayDialog - No threat url found in alert event",
                )
            }
        }
    }

    /**
     * Builds the system notification for one unclean URL and returns it with its id, or null if
     * createNotification gives null; as a side effect it always emits the in-app notification
     * first.
     */
    private fun createZenlaVexThreatUrlNotification(
        context: Context,
        notificationSettings: NotificationSettings,
        urlAlert: URLAlert,
        smsAlert: SMSAlert?,
        notificationAlert: NotificationAlert?,
        statusMessage: List<String>?,
        eventEmitter: (eventContainerModel: EventContainerModel, inForeground: Boolean) -> Unit,
    ): Pair<Notification, Int /* NotificationId */>? {
        val scamType =
            smsAlert?.appCategory ?: notificationAlert?.appCategory ?: AppCategory.OTHER
        // Event time comes from whichever alert is present; callers pass at least one non-null
        // alert.
        val eventTime = smsAlert?.emitTime ?: notificationAlert!!.emitTime
        val notificationContent = ZenlaVexLinkAlertContentHelper.resolveNotificationContent(
            context,
            scamType,
            statusMessage,
            isNotificationCase = notificationAlert != null,
            isSmsReceivedCase = smsAlert?.smsType == SMSType.RECEIVED,
        )
        // The id is the content hash of three strings (settings id, URL, emit time), so the same
        // alert and URL always give the same id, while a different URL in the same alert gets a
        // different one.
        val inAppNotificationId =
            listOf(notificationSettings.id.toString(), urlAlert.url, eventTime.toString()).toTypedArray().contentHashCode()
        val payload =
            resolveIntentPayload(
                systemId = inAppNotificationId,
                inAppNotificationId = notificationSettings.id,
                urlAlert,
                smsAlert,
                notificationAlert,
            )
        // Emitted before the system notification is built, so the in-app notification appears even
        // when createNotification later returns null.
        inAppNotificationsManager.emitNotification(payload, eventEmitter)
        // The pending intent's request code hashes "200" with the URL and emit time, so each URL's
        // tap intent is distinct, and the tap carries the same payload as the in-app notification.
        return createNotification(
            context,
            notificationTitle = context.getString(R.string.zenlavex_threat_detected),
            notificationMessage = notificationContent,
            notificationIconResName = notificationSettings.iconResName,
            notificationIconResDefType = notificationSettings.iconResDefType,
            channelSettings = notificationSettings.channelSettings,
            // The content can run over several lines, so it is shown expanded.
            bigTextStyle = true,
            pendingIntent = createNotificationPendingIntent(
                context,
                requestCode = listOf("200", urlAlert.url, eventTime.toString()).toTypedArray().contentHashCode(),
                notificationPayloadJson = moshi.adapter(NotificationPayload::class.java).toJson(payload)
            ),
            notificationPriority = Notification.PRIORITY_HIGH,
        )?.let { Pair(it, payload.notificationId) }
    }

    /**
     * Serialises a copy of the alert whose urls list holds only the given URL into jsonData, and
     * wraps it with the ids and a creation timestamp.
     */
    private fun resolveIntentPayload(
        systemId: Int,
        inAppNotificationId: Int?,
        urlAlert: URLAlert,
        smsAlert: SMSAlert?,
        notificationAlert: NotificationAlert?,
    ): NotificationPayload {
        // The SMS payload is preferred when both alerts are present; if neither is, jsonData is
        // null.
        val intentPayloadJson = if (smsAlert != null) {
            moshi.adapter(ZenlaVexSmsAlertIntentPayload::class.java).toJson(
                ZenlaVexSmsAlertIntentPayload(
                    smsAlert = SMSAlert(
                        packageName = smsAlert.packageName,
                        isClean = smsAlert.isClean,
                        appCategory = smsAlert.appCategory,
                        emitTime = smsAlert.emitTime,
                        smsType = smsAlert.smsType,
                        smsBody = smsAlert.smsBody,
                        smsAddress = smsAlert.smsAddress,
                        simSlot = smsAlert.simSlot,
                        urls = listOf(urlAlert),
                        isDetectedBySMSClustering = smsAlert.isDetectedBySMSClustering,
                        smsClusteringResponse = smsAlert.smsClusteringResponse,
                        isRCS = smsAlert.isRCS
                    )
                )
            )
        } else if (notificationAlert != null) {
            // Every field is copied except urls, which is narrowed to the single URL so the opened
            // screen shows just that threat.
            moshi.adapter(ZenlaVexNotificationAlertIntentPayload::class.java).toJson(
                ZenlaVexNotificationAlertIntentPayload(
                    notificationAlert = NotificationAlert(
                        packageName = notificationAlert.packageName,
                        isClean = notificationAlert.isClean,
                        appCategory = notificationAlert.appCategory,
                        flags = notificationAlert.flags,
                        id = notificationAlert.id,
                        text = notificationAlert.text,
                        bigText = notificationAlert.bigText,
                        subText = notificationAlert.subText,
                        emitTime = notificationAlert.emitTime,
                        title = notificationAlert.title,
                        urls = listOf(urlAlert)
                    )
                )
            )
        } else null

        // Logs the system id and the in-app id used for this payload.
        DebugLogger.d(
            PLUGIN_TAG,
            "resolveIntentPayload $systemId, $inAppNotificationId",
        )

        // notificationId is the caller's systemId: the content hash for notifications, or the
        // overlay action id for the details button. The timestamp is epoch milliseconds as text.
        return NotificationPayload(
            notificationId = systemId,
            creationTimestamp = System.currentTimeMillis().toString(),
            inAppNotificationId = inAppNotificationId?.toString(),
            jsonData = intentPayloadJson,
        )
    }

    /**
     * Launches the app with a payload for the chosen URL; the overlay action id stands in as
     * notificationId and inAppNotificationId is null.
     */
    private fun handleViewThreatUrlDetailsAction(
        overlayViewDetailsActionId: Int,
        urlAlert: URLAlert,
        smsAlert: SMSAlert?,
        notificationAlert: NotificationAlert?,
    ) {
        try {
            launchAppWithPayloadIntent(
                context,
                moshi.adapter(NotificationPayload::class.java).toJson(
                    resolveIntentPayload(
                        systemId = overlayViewDetailsActionId,
                        inAppNotificationId = null,
                        urlAlert,
                        smsAlert,
                        notificationAlert,
                    )
                ),
            )
        } catch (e: Exception) {
            // A failed launch only prints the stack trace, so the overlay button callback
            // continues and dismisses the dialog.
            e.printStackTrace()
        }
    }
}
