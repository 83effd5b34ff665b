/*
 * Builds AlertDialogs that are displayed as system overlay windows. createOverlayDialogBuilder
 * themes a builder with a style resolved from OverlayThemeSettings and attaches the content view
 * and the dismiss listener. createOverlayDialog then creates the dialog and turns its window into
 * a transparent, outline-clipped overlay. Callers use them in that order and show the returned
 * dialog themselves.
 */
package com.lantavia.evrovio.framework

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import com.lantavia.evrovio.model.settings.common.OverlayThemeSettings
import com.lantavia.evrovio.util.overlays.getDialogOverlayThemeResourceIdFromContext

class EvrovioOverlaysManager(private val context: Context) {

    fun createOverlayDialog(builder: AlertDialog.Builder): AlertDialog {
        val overlayDialog = builder.create()

        // When the dialog has no window, it is returned without any overlay setup.
        overlayDialog.window?.apply {
            setClipToOutline(true)
            setBackgroundDrawableResource(android.R.color.transparent)
            // Android O and later require TYPE_APPLICATION_OVERLAY for app overlay windows;
            // earlier versions use TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
            } else {
                setType(WindowManager.LayoutParams.TYPE_PHONE)
            }
        }

        return overlayDialog
    }

    fun createOverlayDialogBuilder(contentView: View,
                                   overlayThemeSettings: OverlayThemeSettings,
                                   onDismissListener: DialogInterface.OnDismissListener): AlertDialog.Builder {
        val theme = getDialogOverlayThemeResourceIdFromContext(context,
                                                               resName = overlayThemeSettings.appCompatDialogThemeStyleResName,
                                                               resDefType = overlayThemeSettings.appCompatDialogThemeStyleResDefType)
        // Wrapping the stored context applies the resolved dialog theme only to this builder's
        // views.
        val contextThemeWrapper = ContextThemeWrapper(context, theme)

        return AlertDialog.Builder(contextThemeWrapper).apply {
            setView(contentView)
            // Forwards the dismissed dialog to the caller's listener.
            setOnDismissListener {
                onDismissListener.onDismiss(it)
            }
        }
    }
}
