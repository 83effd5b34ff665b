/*
 * Process-wide mutable slots for an activity and its class, both initially null.
 */
package app.settings

import android.annotation.SuppressLint
import android.app.Activity

@SuppressLint("StaticFieldLeak")
object ActivityHolder {
    var currentActivity: Activity? = null
    var currentActivityClass: Class<*>? = null
}
