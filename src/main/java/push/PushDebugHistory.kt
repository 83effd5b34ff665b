/*
 * Echoes each received push through up to three outputs chosen by the shared config: a
 * newest-first history text in a TextView, a toast and a notification on a given channel.
 * onPushReceived is the entry point. It reads the config on every call, so a change to the config
 * takes effect with the next push.
 */
package push

import android.annotation.SuppressLint
import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.bd.android.shared.SharedUtils
import com.bd.android.shared.notifications.NotificationsUtils
import java.util.ArrayDeque

internal class PushDebugHistory(
    private val config: PushDebugConfig
) {
    private var mainHandler: Handler? = null
    private val history: ArrayDeque<String> = ArrayDeque()

    /**
     * Repeats the toast roughly every 3.5 s until the duration runs out, because a single toast
     * shows only briefly.
     */
    internal class ToastCountdown(
        private val context: Context,
        private val text: String,
        duration: Long
    ) : CountDownTimer(duration, 3500L) {
        override fun onTick(millisUntilFinished: Long) {
            SharedUtils.makeToast(context, text, true, false)
        }

        override fun onFinish() {
            // do nothing
        }
    }

    private fun addToHistory(rawText: String) {
        // Trimming before adding keeps at most maxHistory entries, dropping the oldest from the
        // tail; callers reach this only when maxHistory is above zero.
        if (history.size == config.maxHistory) {
            history.removeLast()
        }

        val separator = "\n-----\n"
        history.addFirst(rawText)
        val builder = StringBuilder()
        for (item in history) {
            builder.append(item).append(separator)
        }

        val text = builder.toString()
        // Posted to the main looper because the TextView must be updated on the UI thread; the
        // whole history text is rebuilt on every push.
        Handler(Looper.getMainLooper()).post { config.debugView?.text = text }
    }

    internal fun onPushReceived(
        rawText: String,
        ctx: Context
    ) {
        if (config.maxHistory > 0 && config.debugView != null) {
            addToHistory("Push=$rawText")
        }

        if (config.enabled) {
            postToast(rawText, ctx)
        }

        val channelId = config.channelId
        if (channelId != null) {
            showNotification(rawText, ctx, channelId)
        }
    }

    @SuppressLint("MissingPermission")
    private fun showNotification(rawText: String, ctx: Context, channelId: String) {
        if (NotificationsUtils.hasNotificationsEnabled(ctx)) {
            val builder = NotificationCompat.Builder(ctx, channelId)
            val bigTextStyle = NotificationCompat.BigTextStyle().bigText(rawText)
            builder.setSmallIcon(android.R.drawable.stat_notify_more)
            .setContentTitle("NewPushReceived")
            .setStyle(bigTextStyle)
                .setAutoCancel(true)

            // The current time cut to an Int serves as the notification id, so pushes normally get
            // separate entries rather than replacing one another.
            NotificationManagerCompat.from(ctx)
                    .notify(System.currentTimeMillis().toInt(), builder.build())
        }
    }

    private fun postToast(text: String, ctx: Context) {
        if (mainHandler == null) {
            mainHandler = Handler(Looper.getMainLooper())
        }

        mainHandler?.post { showToast(ctx, text) }
    }

    private fun showToast(context: Context, text: String) {
        // Durations up to 3.5 s show a single toast; longer ones use ToastCountdown to repeat it.
        if (config.toastDurationMs > 3500L) {
            ToastCountdown(context, text, config.toastDurationMs.toLong()).start()
        } else {
            SharedUtils.makeToast(context, text, true, false)
        }
    }
}
