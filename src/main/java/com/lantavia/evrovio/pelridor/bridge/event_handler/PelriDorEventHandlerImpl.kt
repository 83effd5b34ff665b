/*
 * Reacts to app-anomaly alerts. processEvent sends only the EVT_ALERT event id to
 * handleOnPelriDorAlertAction. Under a mutex, that method decodes the JSON, keeps only PUA and
 * MALWARE codes, emits an in-app notification, shows a system notification, and then switches to
 * the main thread to show an overlay dialog. The dialog's buttons either uninstall the flagged app
 * or add it to exceptions through the commands service. On success they emit an
 * OPAppThreatRemovalEvent through the caller's emitter with emitToDataStore set to false. A shared
 * flag in EventHandlersOverlaysShowHelper and the dialog field are set when a dialog opens and
 * cleared by its dismiss listener.
 */
package com.lantavia.evrovio.pelridor.bridge.event_handler

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import pelridor.PelriDorCommands
import com.lantavia.pelridor.sdk.commands.APP_ANOMALY
import com.lantavia.pelridor.sdk.commands.PelriDorAlert
import com.lantavia.evrovio.pelridor.internal.datasource.feature_settings.InternalFeatureSettingsProvider
import com.lantavia.evrovio.pelridor.internal.model.notifications.PelriDorThreatDetectedNotificationPayload
import com.lantavia.evrovio.pelridor.internal.model.settings.feature.PelriDorEventOverlaySettings
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.PelriDorSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.PelriDorEventHandler
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.helper.EventHandlersOverlaysShowHelper
import com.lantavia.evrovio.framework.EvrovioNotificationsManager
import com.lantavia.evrovio.framework.EvrovioOverlaysManager
import com.lantavia.evrovio.model.OPAppThreatRemovalEvent
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.areAppOverlaysEnabled
import com.lantavia.evrovio.util.createNotification
import com.lantavia.evrovio.util.createNotificationPendingIntent
import com.lantavia.evrovio.util.resolveAppIconByPackage
import com.lantavia.evrovio.util.resolveAppNameByPackage
import com.lantavia.evrovio.util.uninstallApp
import com.squareup.moshi.Moshi
import notifications3.InAppNotificationEmitter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock
import app.overlay.ThreatOverlayViewFactory

/**
 * The event emitter is never stored; it is passed down through every call so that removal events
 * and in-app notifications reach whoever called processEvent.
 */
internal class PelriDorEventHandlerImpl(
    private val context: Context,
    private val moshi: Moshi,
    private val settingsService: PelriDorSettingsService,
    private val evrovioOverlaysManager: EvrovioOverlaysManager,
    private val evrovioNotificationsManager: EvrovioNotificationsManager,
    private val service: PelriDorCommands,
    private val inAppNotificationsManager: InAppNotificationEmitter
) : PelriDorEventHandler {

    /**
     * Lets the button handlers dismiss the dialog they belong to; reset to null in the dismiss
     * listener.
     */
    private var pelriDorAutoScanOverlayDialog: AlertDialog? = null

    /**
     * Makes concurrent processEvent calls handle alerts one at a time, so notification and dialog
     * state is never built by two alerts at once.
     */
    private val mutex = Mutex()

    override fun isSupportedEventHandler(): Boolean = true

    /**
     * Always throws, so callers must not route this handler through the generic container-wrapping
     * path.
     */
    @Throws(IllegalAccessException::class)
    override fun transformEventAndWrapWithEventContainerModel(event: Events): EventContainerModel? {
        throw IllegalAccessException("PelriDorEventHandler - transformEventAndWrapWithEventContainerModel - not supported")
    }

    /**
     * Always throws for the same reason; this handler decides what reaches the app inside
     * processEvent instead.
     */
    @Throws(IllegalAccessException::class)
    override fun shouldSendEventToApp(event: Events, isForegroundEventsDataFlow: Boolean?): Boolean {
        throw IllegalAccessException("PelriDorEventHandler - shouldSendEventToApp - not supported")
    }

    /**
     * Only EVT_ALERT instances are accepted; every other event type returns false.
     */
    override fun isSupportedEvrovioSdkEvent(event: Events): Boolean {
        return when (event) {
            is APP_ANOMALY.EVT_ALERT -> true
            else -> false
        }
    }

    override suspend fun processEvent(
        eventId: String,
        eventModelJson: String,
        inForeground: Boolean,
        eventEmitter: (eventModel: EventContainerModel, emitToDataStore: Boolean) -> Unit
    ) {
        when (eventId) {
            // The event id is compared with the JVM class name of EVT_ALERT; any other id falls
            // through the when and is ignored without logging.
            APP_ANOMALY.EVT_ALERT::class.java.name -> handleOnPelriDorAlertAction(eventModelJson, eventEmitter)
        }
    }

    private fun createOrUpdatePelriDorDetectedNotification(
        pelriDorAlert: PelriDorAlert,
        notificationSettings: NotificationSettings?,
        eventEmitter: (eventModel: EventContainerModel, emitToDataStore: Boolean) -> Unit
    ): Pair<Notification, Int>? {

        // Without settings neither the in-app notification nor the system notification is
        // produced, and the caller skips showing anything.
        if (notificationSettings == null) {
            DebugLogger.e(
                "$PLUGIN_TAG createOrUpdateAntimalwareThreatDetectedNotification",
                "failed - on antimalware threat detected notification settings not available"
            )
            return null
        }

        // A null package name becomes an empty string here and in every later use, so the name, id
        // and payload stay consistent.
        val appName = resolveAppNameByPackage(context, pelriDorAlert.packageName ?: "")
        // The settings base id plus the package-name hash gives each app its own id, so a repeat
        // alert for the same package reuses the id and updates that notification. For example,
        // base 1000 plus hash 42 gives 1042; Int addition wraps on overflow.
        val notificationId = (notificationSettings.id + (pelriDorAlert.packageName ?: "").hashCode())

        val threatDetectedNotificationPayload =
            PelriDorThreatDetectedNotificationPayload(
                sPackage = pelriDorAlert.packageName ?: "",
                itemName = appName,
                isApplication = true,
                isFromPelriDor = true
            )
        // The inner payload is serialized first and carried as a string in the outer payload's
        // jsonData field.
        val threatDetectedNotificationPayloadJson = moshi
            .adapter(PelriDorThreatDetectedNotificationPayload::class.java)
            .toJson(threatDetectedNotificationPayload)

        val notificationPayload = NotificationPayload(
            notificationId = notificationId,
            creationTimestamp = System.currentTimeMillis().toString(),
            jsonData = threatDetectedNotificationPayloadJson
        )
        // This serialized outer payload travels in the pending intent; the object itself goes to
        // the in-app emitter on the next line.
        val payloadJson = moshi.adapter(NotificationPayload::class.java).toJson(notificationPayload)
        inAppNotificationsManager.emitNotification(notificationPayload, eventEmitter)

        // Using notificationId as the request code keeps each package's pending intent separate
        // from the others.
        val pendingIntent = createNotificationPendingIntent(
            context,
            requestCode = notificationId,
            notificationPayloadJson = payloadJson
        )
        val builtNotification = createNotification(
            context = context,
            notificationTitle = notificationSettings.title,
            notificationMessage = String.format(
                notificationSettings.message,
                appName
            ),
            notificationIconResName = notificationSettings.iconResName,
            notificationIconResDefType = notificationSettings.iconResDefType,
            channelSettings = notificationSettings.channelSettings,
            pendingIntent = pendingIntent
        )

        // Returns null when createNotification could not build a notification; the in-app
        // notification has already been emitted by then.
        return builtNotification?.let { Pair(first = it, second = notificationId) }
    }

    /**
     * Removal events are always sent with emitToDataStore set to false.
     */
    private fun emitThreatRemovedEvent(
        eventEmitter: (eventModel: EventContainerModel, emitToDataStore: Boolean) -> Unit,
        eventModel: EventContainerModel
    ) {
        // Send OPEvent for threat items/app removal
        eventEmitter.invoke(eventModel, false)
    }

    private suspend fun handleOnPelriDorAlertAction(
        eventModelJson: String,
        eventEmitter: (eventModel: EventContainerModel, emitToDataStore: Boolean) -> Unit
    ) {

        mutex.withLock {

            // Catches every Throwable from decoding, casting or showing, logs it, and drops the
            // alert.
            try {
                val eventModel = moshi
                    .adapter(EventContainerModel::class.java)
                    .fromJson(eventModelJson)

                // A null decode result skips all work; the cast on the next line throws if the
                // decoded event is not an EVT_ALERT, and the catch below handles that.
                eventModel?.let { model ->
                    val eventGeneric = model.event as APP_ANOMALY.EVT_ALERT

                    // Alerts with codes other than PUA or MALWARE are dropped without a
                    // notification or an overlay.
                    if (pelriDorThreatScanResultStatusesToBeProcessed.contains(eventGeneric.alert.code)) {
                        val pelriDorData = eventGeneric.alert

                        // Assumes the settings service is an InternalFeatureSettingsProvider; any
                        // other implementation throws a ClassCastException that is caught below.
                        val antimalwareNotificationSettings =
                            (settingsService as InternalFeatureSettingsProvider).settings.appUsageAnomalyDetectedNotificationSettings
                        val pair = createOrUpdatePelriDorDetectedNotification(
                            pelriDorAlert = pelriDorData,
                            notificationSettings = antimalwareNotificationSettings,
                            eventEmitter = eventEmitter
                        )
                        // The system notification is shown only when one was built.
                        pair?.let {
                            evrovioNotificationsManager.attemptShowNotification(
                                context = context,
                                notification = pair.first,
                                notificationId = pair.second
                            )
                        }

                        val pelriDorEventOverlaySettings =
                            (settingsService as InternalFeatureSettingsProvider).settings.pelriDorEventOverlaySettings

                        // With no overlay settings the alert ends after the notification step.
                        pelriDorEventOverlaySettings?.let { overlaySettings ->
                            // Views and the dialog are built on the main thread; events are
                            // processed on a background dispatcher.
                            withContext(Dispatchers.Main) {
                                showPelriDorEventOverlayDialog(
                                    data = eventGeneric.alert,
                                    overlaySettings = overlaySettings,
                                    eventEmitter = eventEmitter
                                )
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                // Logged failures are not passed to the emitter, so the app gets no event for
                // them.
                DebugLogger.e("$PLUGIN_TAG handleOnPelriDorAlertAction", "failed", t)
            }
        }
    }

    // Show anti-malware auto event overlays creation and setup section

    private fun resolvePelriDorUninstallAction(
        data: PelriDorAlert,
        overlaySettings: PelriDorEventOverlaySettings,
        eventEmitter: (eventModel: EventContainerModel, emitToDataStore: Boolean) -> Unit
    ) {
        // On failure an error toast is shown; on success the removal event is emitted as soon as
        // uninstallApp returns true.
        if (!uninstallApp(context, data.packageName ?: "")) {
            Toast.makeText(
                context,
                overlaySettings.actionUninstallErrorMessage,
                Toast.LENGTH_SHORT
            ).show()
        } else {
            emitThreatRemovedEvent(
                eventEmitter = eventEmitter,
                eventModel = EventContainerModel(
                    timestamp = System.currentTimeMillis(),
                    event = OPAppThreatRemovalEvent(
                        appPackageToBeUninstalled = data.packageName ?: ""
                    )
                )
            )
        }
    }

    private fun resolvePelriDorAddToExceptionsAction(
        data: PelriDorAlert,
        overlaySettings: PelriDorEventOverlaySettings,
        eventEmitter: (eventModel: EventContainerModel, emitToDataStore: Boolean) -> Unit,
        itemName: String?
    ) {
        // The result comes back through a callback. On success a removal event flagged
        // isFromPelriDorAddToException is emitted and a success toast naming the app is shown; on
        // error only a toast is shown and the error message is logged.
        service.addException(data.packageName ?: "") { response ->
            when (response) {
                is EvroVioResponse.Success -> {
                    emitThreatRemovedEvent(
                        eventEmitter = eventEmitter,
                        eventModel = EventContainerModel(
                            timestamp = System.currentTimeMillis(),
                            event = OPAppThreatRemovalEvent(
                                appPackageToBeUninstalled = data.packageName ?: "",
                                isFromPelriDorAddToException = true
                            )
                        )
                    )

                    Toast.makeText(
                        context,
                        String.format(
                            overlaySettings.actionAddToExceptionSuccessMessage,
                            itemName
                        ),
                        Toast.LENGTH_SHORT
                    ).show()
                    // Success is logged through the error-level logger.
                    DebugLogger.e(
                        "$PLUGIN_TAG PelriDor",
                        "offline AddToExceptionsAction success"
                    )
                }
                is EvroVioResponse.Error -> {
                    Toast.makeText(
                        context,
                        overlaySettings.actionAddToExceptionErrorMessage,
                        Toast.LENGTH_SHORT
                    ).show()
                    DebugLogger.e(
                        "$PLUGIN_TAG PelriDor",
                        "offline AddToExceptionsAction error: ${response.error.message}"
                    )
                }
            }
        }
    }

    @SuppressLint("DiscouragedApi")
    fun showPelriDorEventOverlayDialog(
        data: PelriDorAlert,
        overlaySettings: PelriDorEventOverlaySettings,
        eventEmitter: (eventModel: EventContainerModel, emitToDataStore: Boolean) -> Unit
    ) {

        // Nothing is shown when app overlays are disabled.
        if (!areAppOverlaysEnabled(context)) {
            return
        }

        // The flag is shared through EventHandlersOverlaysShowHelper, so a dialog that is already
        // open causes this alert's overlay to be skipped rather than queued.
        if (EventHandlersOverlaysShowHelper.isAntimalwareAutoEventsOverlayDialogOpened) {
            return
        }

        // Repeated here because this method is public and can be called without the check in
        // handleOnPelriDorAlertAction.
        if (!pelriDorThreatScanResultStatusesToBeProcessed.contains(data.code)) {
            return
        }

        // The resolved name is used both for the dialog text and for the add-to-exceptions success
        // toast.
        val localAppName = resolveAppNameByPackage(context, data.packageName ?: "")

        val threatLabel: String = overlaySettings.threatLabel

        // The positive button uninstalls and the negative button adds the app to exceptions. Each
        // dismisses the dialog afterwards, which runs the dismiss listener below.
        val finalContentView = ThreatOverlayViewFactory.createOverlayView(
            context = context,
            detectedItemName = localAppName,
            detectedThreatName = threatLabel,
            detectedThreatIcon = resolveAppIconByPackage(context, data.packageName ?: ""),
            overlaySettings = overlaySettings,
            positiveButtonClickListener = { _ ->
                resolvePelriDorUninstallAction(data, overlaySettings, eventEmitter)
                pelriDorAutoScanOverlayDialog?.dismiss()
            },
            negativeButtonClickListener = { _ ->
                resolvePelriDorAddToExceptionsAction(
                    data, overlaySettings, eventEmitter, localAppName
                )
                pelriDorAutoScanOverlayDialog?.dismiss()
            }
        )

        // Dismissal clears the shared flag and the dialog field, so the next qualifying alert can
        // open a dialog.
        val builder = evrovioOverlaysManager.createOverlayDialogBuilder(
            contentView = finalContentView,
            overlayThemeSettings = overlaySettings.commonThemeSettings,
            onDismissListener = { _ ->
                EventHandlersOverlaysShowHelper.isAntimalwareAutoEventsOverlayDialogOpened = false
                pelriDorAutoScanOverlayDialog = null
            }
        )

        // Both calls run on the main thread, because handleOnPelriDorAlertAction switches there
        // before calling this method.
        pelriDorAutoScanOverlayDialog = evrovioOverlaysManager.createOverlayDialog(builder)
        pelriDorAutoScanOverlayDialog?.show()

        // The flag is set after show(), so later alerts are skipped until the dismiss listener
        // clears it.
        EventHandlersOverlaysShowHelper.isAntimalwareAutoEventsOverlayDialogOpened = true
    }
}
