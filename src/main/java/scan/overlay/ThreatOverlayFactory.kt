/*
 * Builds the view for a detected-threat popup by inflating a fixed layout and styling each part
 * from an AntimalwareAutoScanOverlaySettings instance. Colors arrive as strings and go through
 * Color.parseColor, which throws IllegalArgumentException for a string it cannot parse, so one bad
 * theme value fails the whole call. Icons are looked up by resource name and type within the app's
 * own package. Each child is found with a null-safe lookup, so a layout without one of these IDs
 * skips that step instead of failing.
 */
package scan.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lantavia.evrovio.scan.internal.model.settings.feature.AntimalwareAutoScanOverlaySettings
import res.R

object ThreatOverlayFactory {

    @SuppressLint("DiscouragedApi", "InflateParams")
    fun createOverlayView(
        context: Context,
        detectedItemName: String,
        detectedThreatName: String,
        detectedThreatIcon: Drawable?,
        overlaySettings: AntimalwareAutoScanOverlaySettings,
        positiveButtonClickListener: View.OnClickListener,
        negativeButtonClickListener: View.OnClickListener
    ): View {
        // Inflated with no parent, so layout params from the root tag are not applied here;
        // whoever adds the view to a window or container must supply them.
        val view = LayoutInflater.from(context).inflate(R.layout.evrovio_now_activity_on_access_popup, null)

        // This rounded background replaces any background set in the layout; cornerRadius is in
        // pixels, so 8f is not scaled by screen density.
        view.background = GradientDrawable().apply {
            setColor(Color.parseColor(overlaySettings.themeSettings.backgroundColor))
            cornerRadius = 8f
        }

        view.findViewById<ImageView>(R.id.activity_parent_oa_popup_logo)?.apply {
            // getIdentifier turns the theme's icon name and def type into a resource ID within
            // this package.
            setImageResource(
                context.resources.getIdentifier(
                    overlaySettings.themeSettings.titleIconResName,
                    overlaySettings.themeSettings.titleIconResDefType,
                    context.packageName
                )
            )
        }

        view.findViewById<TextView>(R.id.activity_parent_oa_popup_error_title)?.apply {
            setTextColor(Color.parseColor(overlaySettings.themeSettings.titlesColor))
            text = overlaySettings.title
        }


        view.findViewById<ImageView>(R.id.activity_parent_oa_popup_infectedicon)?.apply {
            // A caller-supplied drawable takes priority; the theme's fallback resource is tried
            // only when detectedThreatIcon is null.
            detectedThreatIcon?.let {
                setImageDrawable(it)
            } ?: run {
                overlaySettings.themeSettings.run {
                    // The view is set to GONE when the fallback name or its def type is null, or
                    // when they match no resource (getIdentifier returns 0).
                    if (fallbackThreatResIconName != null && fallbackThreatIconResDefType != null) {
                        context.resources.getIdentifier(
                            fallbackThreatResIconName,
                            fallbackThreatIconResDefType,
                            context.packageName
                        )
                    } else null
                }?.takeIf { it != 0 }?.let {
                    setImageResource(it)
                } ?: run {
                    visibility = View.GONE
                }
            }
        }

        // The scanned item's name uses the title color, while the threat name below uses the
        // message color.
        view.findViewById<TextView>(R.id.activity_parent_oa_popup_infected_item_name)?.apply {
            setTextColor(Color.parseColor(overlaySettings.themeSettings.titlesColor))
            text = detectedItemName
        }

        view.findViewById<TextView>(R.id.activity_parent_oa_popup_infecteditem_name)?.apply {
            setTextColor(Color.parseColor(overlaySettings.themeSettings.messagesColor))
            text = detectedThreatName
        }

        view.findViewById<TextView>(R.id.activity_parent_oa_popup_text)?.apply {
            setTextColor(Color.parseColor(overlaySettings.themeSettings.messagesColor))
            text = overlaySettings.message
        }

        // The positive button gets a filled rounded background and the caller's listener; nothing
        // here dismisses the popup, so that is left to the listener.
        view.findViewById<TextView>(R.id.ab_main_btn)?.apply {
            background = GradientDrawable().apply {
                setColor(Color.parseColor(overlaySettings.themeSettings.positiveButtonBackgroundColor))
                cornerRadius = 8f
            }
            setTextColor(Color.parseColor(overlaySettings.themeSettings.positiveButtonTextColor))
            text = overlaySettings.positiveButtonText
            setOnClickListener(positiveButtonClickListener)
        }

        view.findViewById<TextView>(R.id.ab_secondary_btn)?.apply {
            background = GradientDrawable().apply {
                setColor(
                    Color.parseColor(overlaySettings.themeSettings.negativeButtonBackgroundColor)
                )
                cornerRadius = 8f
                // Only the negative button gets an outline: a 2-pixel stroke in
                // negativeButtonStrokeColor drawn around its fill.
                setStroke(2, Color.parseColor(overlaySettings.themeSettings.negativeButtonStrokeColor))
            }
            setTextColor(Color.parseColor(overlaySettings.themeSettings.negativeButtonTextColor))
            text = overlaySettings.negativeButtonText
            setOnClickListener(negativeButtonClickListener)
        }

        return view
    }
}
