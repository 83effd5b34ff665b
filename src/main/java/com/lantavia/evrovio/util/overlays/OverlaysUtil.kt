package com.lantavia.evrovio.util.overlays

import android.annotation.SuppressLint
import android.content.Context
import app.resources.ResourceIds
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

/**
 * Obtain the overlay theme id from the provided resource name and type
 */
@SuppressLint("DiscouragedApi")
internal fun getDialogOverlayThemeResourceIdFromContext(
    context: Context,
    resName: String,
    resDefType: String
): Int {
    // try first to obtain id from pre-defined app's styles
    val id = context.resources.getIdentifier(resName, resDefType, context.packageName)

    // getIdentifier returns 0 when no resource of that name and type exists.
    if (id == 0) {
        DebugLogger.d(PLUGIN_TAG, "The 'R.$resDefType.$resName' value it's not defined in project's Android resources file.")
        DebugLogger.d(PLUGIN_TAG, "getDialogOverlayThemeResourceIdFromContext - try fallback to default android native style")

        // try fallback to default native android style
        val fallbackResName = "Theme.Dialog.Alert"
        val fallbackResDefType = "style"
        // The fallback is looked up in the app's own package, so it can also be absent.
        val fallbackId = context.resources.getIdentifier(fallbackResName, fallbackResDefType, context.packageName)

        if (fallbackId == 0) {
            DebugLogger.d(PLUGIN_TAG, "getDialogOverlayThemeResourceIdFromContext - try fallback to default R.style overlay android native style")

            // Last resort, reached only when neither name resolves in the app package.
            return ResourceIds.resId
        }

        return fallbackId
    }

    return id
}
