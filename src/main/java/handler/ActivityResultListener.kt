package handler

import androidx.activity.ComponentActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * A Flutter method-call handler that needs the current activity; returns false when the method is
 * not its own so the call can go on to another handler.
 */
interface ActivityResultListener {
    fun handleMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: ComponentActivity,
        channel: MethodChannel?
    ): Boolean
}
