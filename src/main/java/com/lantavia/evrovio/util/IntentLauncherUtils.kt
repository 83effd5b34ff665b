/*
 * Relaunches the host app through its own launcher intent, with the payload string attached under
 * the "payload" extra. Nothing happens if the package has no launch activity.
 */
package com.lantavia.evrovio.util

import android.content.Context
import android.content.Intent
import androidx.core.os.bundleOf

internal fun launchAppWithPayloadIntent(context: Context, payloadIntentValue: String) {
    context.packageManager.getLaunchIntentForPackage(context.applicationContext.packageName)
        ?.let { intent ->
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtras(bundleOf("payload" to payloadIntentValue))
            context.startActivity(intent)
        }
}
