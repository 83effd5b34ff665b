/*
 * Builds the alert card view for a flagged link: it inflates a fixed layout, gives it a rounded
 * background, then passes the same root view to five private binders. They fill the title row, the
 * source-app row, up to four advice lines and the two buttons. Every colour comes from the overlay
 * settings' theme as a string read by Color.parseColor, so a malformed colour string throws
 * IllegalArgumentException and stops the build. Each child is fetched with findViewById and forced
 * non-null with !!, so the layout must contain every id used here. The caller gets back the
 * finished view with its two click listeners already wired.
 */
package belbedex.urlalert

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.resids.LayoutIds
import app.resids.ViewIds
import com.lantavia.evrovio.belbedex.internal.model.settings.feature.BelbeDexUrlAlertOverlaySettings

internal object UrlAlertOverlayBuilder {

    @SuppressLint("DiscouragedApi", "InflateParams")
    fun createCard(
        context: Context,
        overlaySettings: BelbeDexUrlAlertOverlaySettings,
        link: String,
        sourceAppName: String,
        sourceAppIcon: Drawable?,
        scamTypeIconId: Int,
        scamTypeAwareTitle: String,
        scamTypeAwareAdviceItems: List<String>,
        positiveButtonClickListener: View.OnClickListener,
        negativeButtonClickListener: View.OnClickListener,
    ): View {
        // Inflated with a null parent, so the card is returned unattached and any layout
        // parameters declared on the layout's root element are not applied; the caller must supply
        // them when adding the card somewhere.
        val cardView = LayoutInflater.from(context).inflate(LayoutIds.layout_url_alert_card, null)

        val cardBackground = GradientDrawable()
        cardBackground.setColor(Color.parseColor(overlaySettings.themeSettings.backgroundColor))
        // Corner radius is in pixels, so this 8f rounding does not scale with screen density; both
        // buttons use the same value.
        cardBackground.cornerRadius = 8f
        cardView.background = cardBackground

        // Each binder writes to its own child views, so their order does not change the result.
        cardView.apply {
            bindTitleSection(
                this,
                overlaySettings,
                scamTypeAwareTitle,
                scamTypeIconId,
            )
            bindSourceApp(
                this,
                overlaySettings,
                link,
                sourceAppName,
                sourceAppIcon,
            )
            bindAdviceItems(
                this,
                overlaySettings,
                scamTypeAwareAdviceItems,
            )
            bindPositiveButton(
                this,
                overlaySettings,
                positiveButtonClickListener,
            )
            bindNegativeButton(
                this,
                overlaySettings,
                negativeButtonClickListener,
            )
        }

        return cardView
    }

    private fun bindTitleSection(
        cardView: View,
        overlaySettings: BelbeDexUrlAlertOverlaySettings,
        scamTypeAwareTitle: String,
        scamTypeIconId: Int,
    ) {
        // The icon id goes straight to setImageResource, so it must be a drawable resource id; !!
        // throws NullPointerException if the layout lacks this view.
        val alertLevelImageView = cardView.findViewById<ImageView>(ViewIds.imageAlertLevel)!!
        alertLevelImageView.setImageResource(scamTypeIconId)

        val tvTitle = cardView.findViewById<TextView>(ViewIds.tvTitle)!!
        tvTitle.setTextColor(Color.parseColor(overlaySettings.themeSettings.titleColor))
        tvTitle.text = scamTypeAwareTitle

        // Unlike the title, which the caller passes in, the app name text comes from the settings.
        val tvAppName = cardView.findViewById<TextView>(ViewIds.tvAppName)!!
        val appName = overlaySettings.appName
        tvAppName.setTextColor(
            Color.parseColor(overlaySettings.themeSettings.appNameColor),
        )
        tvAppName.text = appName
    }

    private fun bindSourceApp(
        cardView: View,
        overlaySettings: BelbeDexUrlAlertOverlaySettings,
        link: String,
        sourceAppName: String,
        sourceAppIcon: Drawable?,
    ) {
        val imageSourceAppIcon = cardView.findViewById<ImageView>(ViewIds.imageSourceAppIcon)!!
        imageSourceAppIcon.setImageDrawable(sourceAppIcon)

        val tvSentVia = cardView.findViewById<TextView>(ViewIds.tvSentVia)!!
        tvSentVia.setTextColor(
            Color.parseColor(overlaySettings.themeSettings.sourceAppNameColor),
        )
        // The bare sourceAppName is written; no wording is added around it here.
        tvSentVia.text = sourceAppName

        val tvLink = cardView.findViewById<TextView>(ViewIds.tvLinkUrl)!!
        tvLink.setTextColor(
            Color.parseColor(overlaySettings.themeSettings.linkColor),
        )
        // The link is shown exactly as given, with no trimming or shortening.
        tvLink.text = link
    }

    /**
     * Maps the advice list onto four fixed slots, each made of a text view and a dot view. Slot i
     * is filled when the list has more than i items; otherwise its text and dot are both set to
     * GONE, so hidden slots take no space. For example, two items fill slots 0 and 1 and hide
     * slots 2 and 3. Items past the fourth are never shown, and an empty list hides all four
     * slots, leaving only the section label.
     */
    private fun bindAdviceItems(
        cardView: View,
        overlaySettings: BelbeDexUrlAlertOverlaySettings,
        scamTypeAwareAdviceItems: List<String>,
    ) {
        // The section label is coloured here, but its text is not set.
        val tvAdviceTitle = cardView.findViewById<TextView>(ViewIds.tvAdviceTitle)!!
        tvAdviceTitle.setTextColor(
            Color.parseColor(overlaySettings.themeSettings.adviceSectionLabelColor),
        )

        // Parsed once and shared by every filled slot.
        val adviceItemsColor =
            Color.parseColor(overlaySettings.themeSettings.adviceMessagesItemsColor)

        val tvAdviceItem0 = cardView.findViewById<TextView>(ViewIds.tvAdviceItem0)!!
        val adviceItemDot0 = cardView.findViewById<View>(ViewIds.adviceItemDot0)!!

        if (scamTypeAwareAdviceItems.isNotEmpty()) {
            tvAdviceItem0.setTextColor(adviceItemsColor)
            tvAdviceItem0.text = scamTypeAwareAdviceItems[0]
        } else {
            tvAdviceItem0.visibility = View.GONE
            adviceItemDot0.visibility = View.GONE
        }

        val tvAdviceItem1 = cardView.findViewById<TextView>(ViewIds.tvAdviceItem1)!!
        val adviceItemDot1 = cardView.findViewById<View>(ViewIds.adviceItemDot1)!!

        if (scamTypeAwareAdviceItems.size > 1) {
            tvAdviceItem1.setTextColor(adviceItemsColor)
            tvAdviceItem1.text = scamTypeAwareAdviceItems[1]
        } else {
            tvAdviceItem1.visibility = View.GONE
            adviceItemDot1.visibility = View.GONE
        }

        val tvAdviceItem2 = cardView.findViewById<TextView>(ViewIds.tvAdviceItem2)!!
        val adviceItemDot2 = cardView.findViewById<View>(ViewIds.adviceItemDot2)!!

        if (scamTypeAwareAdviceItems.size > 2) {
            tvAdviceItem2.setTextColor(adviceItemsColor)
            tvAdviceItem2.text = scamTypeAwareAdviceItems[2]
        } else {
            tvAdviceItem2.visibility = View.GONE
            adviceItemDot2.visibility = View.GONE
        }

        val tvAdviceItem3 = cardView.findViewById<TextView>(ViewIds.tvAdviceItem3)!!
        val adviceItemDot3 = cardView.findViewById<View>(ViewIds.adviceItemDot3)!!

        if (scamTypeAwareAdviceItems.size > 3) {
            tvAdviceItem3.setTextColor(adviceItemsColor)
            tvAdviceItem3.text = scamTypeAwareAdviceItems[3]
        } else {
            tvAdviceItem3.visibility = View.GONE
            adviceItemDot3.visibility = View.GONE
        }
    }

    /**
     * Gives the go-back button a filled rounded background and forwards its clicks to the caller's
     * listener; its text is not set here.
     */
    private fun bindPositiveButton(
        cardView: View,
        overlaySettings: BelbeDexUrlAlertOverlaySettings,
        positiveButtonClickListener: View.OnClickListener,
    ) {
        val btnGoBack = cardView.findViewById<TextView>(ViewIds.btnGoBack)!!
        val positiveButtonBackground = GradientDrawable()
        positiveButtonBackground.setColor(
            Color.parseColor(overlaySettings.themeSettings.positiveButtonBackgroundColor),
        )
        positiveButtonBackground.cornerRadius = 8f
        btnGoBack.background = positiveButtonBackground
        btnGoBack.setTextColor(
            Color.parseColor(overlaySettings.themeSettings.positiveButtonTextColor),
        )

        // The lambda passes on the clicked view, so the caller's listener receives btnGoBack
        // itself, not the card.
        btnGoBack.setOnClickListener { v -> positiveButtonClickListener.onClick(v) }
    }

    private fun bindNegativeButton(
        cardView: View,
        overlaySettings: BelbeDexUrlAlertOverlaySettings,
        negativeButtonClickListener: View.OnClickListener,
    ) {
        val btnDismiss = cardView.findViewById<TextView>(ViewIds.btnDismiss)!!
        val negativeButtonBackground = GradientDrawable()
        negativeButtonBackground.setColor(
            Color.parseColor(overlaySettings.themeSettings.negativeButtonBackgroundColor),
        )
        negativeButtonBackground.cornerRadius = 8f
        // Unlike the positive button, this one also gets an outline: a 2-pixel stroke in its own
        // theme colour.
        negativeButtonBackground.setStroke(
            2,
            Color.parseColor(overlaySettings.themeSettings.negativeButtonStrokeColor),
        )
        btnDismiss.background = negativeButtonBackground
        btnDismiss.setTextColor(
            Color.parseColor(overlaySettings.themeSettings.negativeButtonTextColor),
        )

        // Hands the dismiss button view to the caller's listener, as the positive button does.
        btnDismiss.setOnClickListener { v -> negativeButtonClickListener.onClick(v) }
    }
}
