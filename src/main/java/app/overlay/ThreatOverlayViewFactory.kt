/*
 * Inflates the overlay layout and styles each of its child views from the overlay settings. Colors
 * come from strings read by Color.parseColor, and icons are looked up by resource name and type in
 * the app's own package. Texts come either from the settings or from the detected item and threat
 * names. Each child is found by id and skipped when it is absent, so a layout without one of these
 * views still builds. The two click listeners are attached to the positive and negative buttons.
 */
package app.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lantavia.evrovio.pelridor.internal.model.settings.feature.PelriDorEventOverlaySettings

import res.R

/**
 * Holds no state, and each call to createOverlayView returns a new view that is not yet attached
 * to any parent or window.
 */
object ThreatOverlayViewFactory {

    /**
     * The layout is inflated with no parent, so the layout params of its root are not applied. Any
     * color string that Color.parseColor cannot read throws IllegalArgumentException and stops the
     * whole build.
     */
    @SuppressLint("InflateParams", "DiscouragedApi")
    fun createOverlayView(
        context: Context,
        detectedItemName: String,
        detectedThreatName: String,
        detectedThreatIcon: Drawable?,
        overlaySettings: PelriDorEventOverlaySettings,
        positiveButtonClickListener: View.OnClickListener,
        negativeButtonClickListener: View.OnClickListener
    ): View = LayoutInflater.from(context).inflate(R.layout.ida_overlay, null).apply {
        // The same 8-pixel corner radius is used again for the info box and for both buttons.
        val decorBackground = GradientDrawable().apply {
            setColor(Color.parseColor(overlaySettings.themeSettings.backgroundColor))
            cornerRadius = 8F
        }

        background = decorBackground

        findViewById<ImageView>(R.id.titleImage)?.apply {
            // getIdentifier returns 0 when no resource matches, and this id is used without the
            // zero check that the threat and info icons get.
            setImageResource(
                context.resources.getIdentifier(
                    overlaySettings.themeSettings.titleIconResName,
                    overlaySettings.themeSettings.titleIconResDefType,
                    context.packageName
                )
            )
        }

        findViewById<TextView>(R.id.title)?.apply {
            setTextColor(Color.parseColor(overlaySettings.themeSettings.titlesColor))
            text = overlaySettings.title
        }

        findViewById<ImageView>(R.id.threatIcon)?.apply {
            // The caller's drawable wins. Without it, the theme's fallback name and type are
            // tried. If either is null or the lookup finds nothing, the icon is set to GONE so it
            // takes up no space.
            if (detectedThreatIcon != null) {
                setImageDrawable(detectedThreatIcon)
            } else {
                val alternativeIconId: Int? = overlaySettings.themeSettings.run {
                    if (fallbackThreatResIconName != null && fallbackThreatIconResDefType != null) {
                        context.resources.getIdentifier(
                            fallbackThreatResIconName,
                            fallbackThreatIconResDefType,
                            context.packageName
                        )
                    } else {
                        null
                    }
                }

                // A result of 0 means getIdentifier found no matching resource.
                if (alternativeIconId != null && alternativeIconId != 0) {
                    setImageResource(alternativeIconId)
                } else {
                    visibility = View.GONE
                }
            }
        }

        findViewById<TextView>(R.id.threatItem)?.apply {
            setTextColor(Color.parseColor(overlaySettings.themeSettings.titlesColor))
            text = detectedItemName

        }
        findViewById<TextView>(R.id.threatName)?.apply {
            setTextColor(Color.parseColor(overlaySettings.themeSettings.messagesColor))
            text = detectedThreatName
        }

        findViewById<TextView>(R.id.message)?.apply {
            setTextColor(Color.parseColor(overlaySettings.themeSettings.messagesColor))
            text = overlaySettings.message
        }

        // The info box gets a fill color plus a 2-pixel border in the stroke color.
        findViewById<LinearLayout>(R.id.infoLayout)?.apply {
            background = GradientDrawable().apply {
                setColor(Color.parseColor(overlaySettings.themeSettings.infoMessagesBackgroundColor))
                cornerRadius = 8F
                setStroke(2, Color.parseColor(overlaySettings.themeSettings.infoMessagesStrokeColor))
            }
        }

        findViewById<ImageView>(R.id.infoIcon)?.apply {
            val iconId = context.resources.getIdentifier(
                overlaySettings.themeSettings.infoMessagesIconResName,
                overlaySettings.themeSettings.infoMessagesIconResDefType,
                context.packageName
            )

            // This follows the same rule as the fallback threat icon: a missing resource hides the
            // view instead of showing an empty image.
            if (iconId != 0) {
                setImageResource(iconId)
            } else {
                visibility = View.GONE
            }
        }

        findViewById<TextView>(R.id.infoMessage)?.apply {
            setTextColor(Color.parseColor(overlaySettings.themeSettings.infoMessagesColor))
            text = overlaySettings.infoMessage

        }

        findViewById<TextView>(R.id.positiveButton)?.apply {
            background = GradientDrawable().apply {
                setColor(Color.parseColor(overlaySettings.themeSettings.positiveButtonBackgroundColor))
                cornerRadius = 8F
            }

            setTextColor(Color.parseColor(overlaySettings.themeSettings.positiveButtonTextColor))
            text = overlaySettings.positiveButtonText
            // The clicked view is passed on, so the caller's listener receives the button itself.
            setOnClickListener { positiveButtonClickListener.onClick(it) }
        }

        findViewById<TextView>(R.id.negativeButton)?.apply {
            background = GradientDrawable().apply {
                setColor(Color.parseColor(overlaySettings.themeSettings.negativeButtonBackgroundColor))
                cornerRadius = 8F
                setStroke(2, Color.parseColor(overlaySettings.themeSettings.negativeButtonStrokeColor))
            }

            setTextColor(Color.parseColor(overlaySettings.themeSettings.negativeButtonTextColor))
            text = overlaySettings.negativeButtonText
            setOnClickListener { negativeButtonClickListener.onClick(it) }
        }
    }
}
