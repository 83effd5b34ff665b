/*
 * Handles Flutter method-channel calls for lock screen actions. handleMethodCall resolves the name
 * through LockScreenMethod and returns false for names it does not know. For
 * openLockScreenSettings it starts the system screen for setting a new screen lock.
 */
package lockscreen

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import handler.ActivityResultListener
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class LockScreenHandler : ActivityResultListener {
    override fun handleMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: ComponentActivity,
        channel: MethodChannel?
    ): Boolean {
        val method = LockScreenMethod.fromMethodName(call.method) ?: return false
        when (method) {
            LockScreenMethod.OPEN_LOCK_SCREEN_SETTINGS -> {
                openLockScreenSettings(activity, result)
                return true
            }
        }
    }

    fun openLockScreenSettings(
        activity: Activity?,
        result: MethodChannel.Result
    ) {
        // With no activity it returns without answering result.
        val a = activity ?: return
        val intent = Intent(
            "android.app.action.SET_NEW_PASSWORD"
        )
        a.startActivity(intent)
        // Success is reported once the activity is started; the outcome of the lock settings
        // screen is not awaited.
        result.success(true)
    }
}
