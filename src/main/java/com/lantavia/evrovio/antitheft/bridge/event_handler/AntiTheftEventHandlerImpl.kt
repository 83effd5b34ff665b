/*
 * Turns alarm-received events into one overlay alarm dialog, with an optional alert sound that is
 * started before the dialog shows and stopped in the dialog builder's close callback. processEvent
 * routes by event id to handleOnAlarmReceivedAction. That method parses the JSON container, reads
 * the overlay settings and then calls showAntiTheftAlertAlarmOverlayDialog on the main thread, all
 * while holding a mutex. The dialog reference and an opened flag are shared between the show
 * method and the close callback, which resets both. The direct SDK event methods throw
 * IllegalAccessException instead of returning.
 */
package com.lantavia.evrovio.antitheft.bridge.event_handler

import android.annotation.SuppressLint
import android.content.Context
import androidx.appcompat.app.AlertDialog
import antitheft3.AntitheftClient
import com.lantavia.antitheft.sdk.commands.ANTITHEFT
import antitheft.AntiTheftSettingsProvider
import com.lantavia.evrovio.antitheft.internal.model.settings.feature.AntiTheftAlertAlarmOverlaySettings
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.AntiTheftSettingsService
import com.lantavia.evrovio.bridge.sdkmodules.event_handler.AntiTheftEventHandler
import com.lantavia.evrovio.framework.EvrovioOverlaysManager
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.sdk.core.EvroVioResponse
import com.lantavia.evrovio.sdk.core.Events
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.areAppOverlaysEnabled
import com.squareup.moshi.Moshi
import hw.AlarmOverlayViewFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * AntiTheft event handler - concrete implementation.
 */
class AntiTheftEventHandlerImpl(
    private val context: Context,
    private val moshi: Moshi,
    private val settingsService: AntiTheftSettingsService,
    private val evrovioOverlaysManager: EvrovioOverlaysManager,
    private val antiTheftService: AntitheftClient
) : AntiTheftEventHandler {

    override fun isSupportedEventHandler(): Boolean {
        return true
    }

    override suspend fun processEvent(
        eventId: String,
        eventModelJson: String,
        inForeground: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        // Only the alarm-received id is matched, and any other id is ignored without error.
        when (eventId) {
            // The id is compared with the JVM class name of the event type, so moving or renaming
            // that class changes the string that must arrive here.
            ANTITHEFT.EVT_ALARM_RECEIVED::class.java.name -> {
                handleOnAlarmReceivedAction(eventModelJson)
            }
        }
    }

    override fun isSupportedEvrovioSdkEvent(event: Events): Boolean {
        return event is ANTITHEFT.EVT_ALARM_RECEIVED
    }

    /**
     * This method and the transform method below always throw, so callers must not use this
     * handler to forward SDK events directly.
     */
    @Throws(IllegalAccessException::class)
    override fun shouldSendEventToApp(
        event: Events,
        isForegroundEventsDataFlow: Boolean?
    ): Boolean {
        throw IllegalAccessException("AntiTheftEventHandler - shouldSendEventToApp - not supported")
    }

    @Throws(IllegalAccessException::class)
    override fun transformEventAndWrapWithEventContainerModel(event: Events): EventContainerModel? {
        throw IllegalAccessException("AntiTheftEventHandler - transformEventAndWrapWithEventContainerModel - not supported")
    }

    private suspend fun handleOnAlarmReceivedAction(
        eventModelJson: String,
    ) {
        // The lock is held until the dialog is shown and the opened flag is set, so a second alarm
        // sees the flag and is dropped instead of creating another dialog.
        mutex.withLock {
            try {
                // A null parse result skips everything. If the event is not EVT_ALARM_RECEIVED,
                // the cast throws and the catch below logs it.
                moshi.adapter(EventContainerModel::class.java).fromJson(eventModelJson)?.let { model ->
                    val alarmReceivedEvent = (model.event as ANTITHEFT.EVT_ALARM_RECEIVED)
                    // The settings service must also implement AntiTheftSettingsProvider, or the
                    // cast throws and is logged. When the overlay settings are null, no dialog is
                    // shown.
                    val overlaySettings = (settingsService as AntiTheftSettingsProvider)
                        .getSettings().alertAlarmOverlaySettings
                    overlaySettings?.let {
                        // Views and the dialog are built on the main thread; events are
                        // processed on a background dispatcher.
                        withContext(Dispatchers.Main) {
                            showAntiTheftAlertAlarmOverlayDialog(
                                message = alarmReceivedEvent.message,
                                playSound = alarmReceivedEvent.playSound,
                                overlaySettings = it
                            )
                        }
                    }
                }
            } catch (t: Throwable) {
                // Every Throwable, including failures while building the dialog, is logged here
                // and never reaches the caller of processEvent.
                DebugLogger.e("$PLUGIN_TAG handleOnAlarmReceivedAction", "failed", t)
            }
        }
    }

    @SuppressLint("DiscouragedApi")
    fun showAntiTheftAlertAlarmOverlayDialog(
        message: String?,
        playSound: Boolean,
        overlaySettings: AntiTheftAlertAlarmOverlaySettings
    ) {
        // Without overlay permission, or while a dialog is already open, the method returns before
        // any sound starts.
        if (!areAppOverlaysEnabled(context)) {
            return
        } else if (isAntiTheftAlarmOverlayDialogOpened) {
            return
        }

        // The content's own close action dismisses whichever dialog is stored in the field at that
        // moment.
        val antiTheftAlarmOverlayDialogContent = AlarmOverlayViewFactory.createAlarmOverlayView(context, message, playSound, overlaySettings) {
            antiTheftAlarmOverlayDialog?.dismiss()
        }

        val antiTheftAlarmOverlayDialogBuilder = evrovioOverlaysManager.createOverlayDialogBuilder(
            contentView = antiTheftAlarmOverlayDialogContent,
            overlayThemeSettings = overlaySettings.commonThemeSettings
        ) {
            // The sound is stopped only when it was started for this alarm. Clearing the flag and
            // the reference afterwards lets the next alarm build a new dialog.
            if (playSound) {
                antiTheftService.stopAlertSound {
                    if (it is EvroVioResponse.Error) {
                        DebugLogger.e("$PLUGIN_TAG stopAlertSound", it.error.message)
                    }
                }
            }
            isAntiTheftAlarmOverlayDialogOpened = false
            antiTheftAlarmOverlayDialog = null
        }

        // The dialog is stored before show so that the content's dismiss action can reach it.
        antiTheftAlarmOverlayDialog = evrovioOverlaysManager.createOverlayDialog(antiTheftAlarmOverlayDialogBuilder)

        if (playSound) {
            // A sound start error is only logged, and the dialog is still shown.
            antiTheftService.startAlertSound {
                if (it is EvroVioResponse.Error) {
                    DebugLogger.e("$PLUGIN_TAG startAlertSound", it.error.message)
                }
            }
        }
        antiTheftAlarmOverlayDialog?.show()
        isAntiTheftAlarmOverlayDialogOpened = true
    }

    private val mutex = Mutex()
    /**
     * The flag is set after show and cleared only by the builder's close callback.
     */
    private var isAntiTheftAlarmOverlayDialogOpened: Boolean = false
    private var antiTheftAlarmOverlayDialog: AlertDialog? = null
}
