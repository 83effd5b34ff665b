/*
 * Mutable settings that steer push debug output: toasts, on-screen history and notifications.
 */
package push

import android.widget.TextView

internal class PushDebugConfig(
    var enabled: Boolean = false,
    var toastDurationMs: Int = 0,
    var debugView: TextView? = null,
    var maxHistory: Int = 0,
    var channelId: String? = null
)
