package com.lantavia.evrovio.bridge.sdkmodules.event_handler.helper

/**
 * Overlay flags shared by the event handlers, so only one overlay of a kind is shown at a time.
 * The link alert flag is shared by scam alert and chat protection, the auto events flag by
 * antimalware and app anomaly.
 */
object EventHandlersOverlaysShowHelper {
    @Volatile
    var isZenlaVexLinkAlertOverlayDialogOpened: Boolean = false

    @Volatile
    var isAntimalwareAutoEventsOverlayDialogOpened: Boolean = false
}
