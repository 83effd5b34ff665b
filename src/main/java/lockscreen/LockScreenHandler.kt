package lockscreen

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import jv.ActivityResultListener
import tx.h_2
import tx.i_2

class LockScreenHandler : ActivityResultListener {
    override fun handleMethodCall(
        call: h_2,
        result: i_2.d_2,
        activity: ComponentActivity,
        channel: i_2?
    ): Boolean {
        // Null or unknown method names return false without answering result.
        val method = LockScreenMethod.fromMethodName(call.a) ?: return false
        when (method) {
            LockScreenMethod.OPEN_LOCK_SCREEN_SETTINGS -> {
                openLockScreenSettings(activity, result)
                return true
            }
        }
    }

    fun openLockScreenSettings(
        activity: Activity?,
        result: i_2.d_2
    ) {
        // A null activity returns without answering result.
        val a = activity ?: return
        val intent = Intent(
            "android.app.action.SET_NEW_PASSWORD"
        )
        a.startActivity(intent)
        // Sent once the settings screen is launched, not after a new lock is set.
        result.success(true)
    }
}
