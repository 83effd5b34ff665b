package hw

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lantavia.evrovio.antitheft.internal.model.settings.feature.AntiTheftAlertAlarmOverlaySettings

/**
 * Builds the content of the anti-theft alarm overlay (a remote "device_message"): the title with
 * its icon, the message sent with the alarm and one button. While the alarm sound plays the card
 * also says how to stop it and the button is the stop button; otherwise it is an OK button. The
 * button calls onStop.
 */
object AlarmOverlayViewFactory {

    /**
     * Theme colours go through Color.parseColor, so a colour it cannot parse throws
     * IllegalArgumentException.
     */
    @SuppressLint("DiscouragedApi")
    fun createAlarmOverlayView(
        context: Context,
        message: String?,
        playSound: Boolean,
        settings: AntiTheftAlertAlarmOverlaySettings,
        onStop: () -> Unit,
    ): View {
        val theme = settings.themeSettings
        val padding = dp(context, 16)

        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            background = GradientDrawable().apply {
                setColor(Color.parseColor(theme.backgroundColor))
                cornerRadius = dp(context, 8).toFloat()
            }
        }

        val titleRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val iconId = context.resources.getIdentifier(theme.titleIconResName, theme.titleIconResDefType, context.packageName)
        if (iconId != 0) {
            titleRow.addView(ImageView(context).apply {
                setImageResource(iconId)
                setPadding(0, 0, dp(context, 8), 0)
            })
        }
        titleRow.addView(TextView(context).apply {
            text = settings.title
            textSize = 20f
            setTextColor(Color.parseColor(theme.titlesColor))
        })
        card.addView(titleRow)

        if (!message.isNullOrEmpty()) {
            card.addView(messageView(context, message, theme.messagesColor))
        }
        if (playSound) {
            card.addView(messageView(context, settings.messageStopAlert, theme.messagesColor))
        }

        card.addView(Button(context).apply {
            text = if (playSound) settings.positiveStopButtonText else settings.positiveOkButtonText
            setTextColor(Color.parseColor(theme.positiveButtonTextColor))
            background = GradientDrawable().apply {
                setColor(Color.parseColor(theme.positiveButtonBackgroundColor))
                cornerRadius = dp(context, 4).toFloat()
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = padding }
            setOnClickListener { onStop() }
        })

        return card
    }

    private fun messageView(context: Context, text: String, color: String) = TextView(context).apply {
        this.text = text
        textSize = 16f
        setTextColor(Color.parseColor(color))
        setPadding(0, dp(context, 12), 0, 0)
    }

    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()
}
