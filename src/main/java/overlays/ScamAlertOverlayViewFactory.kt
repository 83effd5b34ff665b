package overlays

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import app.resids.LayoutIds
import app.resids.ViewIds
import com.lantavia.evrovio.zenlavex.internal.model.settings.feature.ZenlaVexUrlAlertOverlaySettings

/**
 * Builds the URL alert card from the overlay theme settings. Each call inflates a new view, so no
 * view or drawable is shared between cards.
 */
internal object ScamAlertOverlayViewFactory {

    /**
     * Every theme color goes through Color.parseColor, which throws IllegalArgumentException for a
     * string it cannot parse, so one bad color setting makes the whole card fail.
     */
    @SuppressLint("DiscouragedApi", "InflateParams")
    fun createZenlaVexThreatUrlAlertOverlayView(
        context: Context,
        overlaySettings: ZenlaVexUrlAlertOverlaySettings,
        url: String,
        appName: String,
        appIcon: Drawable?,
        urlIcon: Int,
        title: String,
        bulletTexts: List<String>,
        onViewDetailsButtonClicked: View.OnClickListener,
        onCloseButtonClicked: View.OnClickListener,
    ): View {
        // With a null root the layout params of the XML root are dropped, so whoever attaches the
        // card has to supply its own.
        val cardView = LayoutInflater.from(context).inflate(LayoutIds.layout_url_alert_card, null)

        // A new drawable per card, so changing this background never changes another card's. The
        // radius is in pixels, not dp.
        val cardBackground = GradientDrawable()
        cardBackground.setColor(Color.parseColor(overlaySettings.themeSettings.backgroundColor))
        cardBackground.cornerRadius = 8f
        cardView.background = cardBackground

        // Each bind step touches its own views, so their order carries no dependency.
        cardView.apply {
            bindTitleSection(
                this,
                overlaySettings,
                title,
                urlIcon,
            )
            bindSourceApp(
                this,
                overlaySettings,
                url,
                appName,
                appIcon,
            )
            bindAdviceItems(
                this,
                overlaySettings,
                bulletTexts,
            )
            bindPositiveButton(
                this,
                overlaySettings,
                onViewDetailsButtonClicked,
            )
            bindNegativeButton(
                this,
                overlaySettings,
                onCloseButtonClicked,
            )
        }

        return cardView
    }

    private fun bindTitleSection(
        cardView: View,
        overlaySettings: ZenlaVexUrlAlertOverlaySettings,
        scamTypeAwareTitle: String,
        scamTypeIconId: Int,
    ) {
        val alertLevelImageView = ViewCompat.requireViewById<ImageView>(cardView, ViewIds.imageAlertLevel)
        alertLevelImageView.setImageResource(scamTypeIconId)

        val tvTitle = ViewCompat.requireViewById<TextView>(cardView, ViewIds.tvTitle)
        tvTitle.setTextColor(Color.parseColor(overlaySettings.themeSettings.titleColor))
        tvTitle.text = scamTypeAwareTitle

        val tvAppName = ViewCompat.requireViewById<TextView>(cardView, ViewIds.tvAppName)
        // The header shows the app name from the settings. The app that sent the link is shown
        // separately by bindSourceApp.
        val appName = overlaySettings.appName
        tvAppName.setTextColor(
            Color.parseColor(overlaySettings.themeSettings.appNameColor),
        )
        tvAppName.text = appName
    }

    private fun bindSourceApp(
        cardView: View,
        overlaySettings: ZenlaVexUrlAlertOverlaySettings,
        link: String,
        sourceAppName: String,
        sourceAppIcon: Drawable?,
    ) {
        val imageSourceAppIcon = ViewCompat.requireViewById<ImageView>(cardView, ViewIds.imageSourceAppIcon)
        // A null icon leaves the image view with no drawable.
        imageSourceAppIcon.setImageDrawable(sourceAppIcon)

        val tvSentVia = ViewCompat.requireViewById<TextView>(cardView, ViewIds.tvSentVia)
        tvSentVia.setTextColor(
            Color.parseColor(overlaySettings.themeSettings.sourceAppNameColor),
        )
        tvSentVia.text = sourceAppName

        val tvLink = ViewCompat.requireViewById<TextView>(cardView, ViewIds.tvLinkUrl)
        tvLink.setTextColor(
            Color.parseColor(overlaySettings.themeSettings.linkColor),
        )
        tvLink.text = link
    }

    /**
     * The layout has four fixed advice rows, and item i fills row i. A row with no item is hidden
     * together with its dot, and items past the fourth are never shown. For example, three items
     * fill rows 0 to 2 and hide row 3. An empty list hides all four rows, but the advice title
     * stays visible.
     */
    private fun bindAdviceItems(
        cardView: View,
        overlaySettings: ZenlaVexUrlAlertOverlaySettings,
        scamTypeAwareAdviceItems: List<String>,
    ) {
        val tvAdviceTitle = ViewCompat.requireViewById<TextView>(cardView, ViewIds.tvAdviceTitle)
        tvAdviceTitle.setTextColor(
            Color.parseColor(overlaySettings.themeSettings.adviceSectionLabelColor),
        )

        val adviceItemsColor =
            Color.parseColor(overlaySettings.themeSettings.adviceMessagesItemsColor)

        val tvAdviceItem0 = ViewCompat.requireViewById<TextView>(cardView, ViewIds.tvAdviceItem0)
        val adviceItemDot0 = ViewCompat.requireViewById<View>(cardView, ViewIds.adviceItemDot0)

        if (scamTypeAwareAdviceItems.isNotEmpty()) {
            tvAdviceItem0.setTextColor(adviceItemsColor)
            tvAdviceItem0.text = scamTypeAwareAdviceItems[0]
        } else {
            tvAdviceItem0.visibility = View.GONE
            adviceItemDot0.visibility = View.GONE
        }

        val tvAdviceItem1 = ViewCompat.requireViewById<TextView>(cardView, ViewIds.tvAdviceItem1)
        val adviceItemDot1 = ViewCompat.requireViewById<View>(cardView, ViewIds.adviceItemDot1)

        if (scamTypeAwareAdviceItems.size > 1) {
            tvAdviceItem1.setTextColor(adviceItemsColor)
            tvAdviceItem1.text = scamTypeAwareAdviceItems[1]
        } else {
            tvAdviceItem1.visibility = View.GONE
            adviceItemDot1.visibility = View.GONE
        }

        val tvAdviceItem2 = ViewCompat.requireViewById<TextView>(cardView, ViewIds.tvAdviceItem2)
        val adviceItemDot2 = ViewCompat.requireViewById<View>(cardView, ViewIds.adviceItemDot2)

        if (scamTypeAwareAdviceItems.size > 2) {
            tvAdviceItem2.setTextColor(adviceItemsColor)
            tvAdviceItem2.text = scamTypeAwareAdviceItems[2]
        } else {
            tvAdviceItem2.visibility = View.GONE
            adviceItemDot2.visibility = View.GONE
        }

        val tvAdviceItem3 = ViewCompat.requireViewById<TextView>(cardView, ViewIds.tvAdviceItem3)
        val adviceItemDot3 = ViewCompat.requireViewById<View>(cardView, ViewIds.adviceItemDot3)

        if (scamTypeAwareAdviceItems.size > 3) {
            tvAdviceItem3.setTextColor(adviceItemsColor)
            tvAdviceItem3.text = scamTypeAwareAdviceItems[3]
        } else {
            tvAdviceItem3.visibility = View.GONE
            adviceItemDot3.visibility = View.GONE
        }
    }

    private fun bindPositiveButton(
        cardView: View,
        overlaySettings: ZenlaVexUrlAlertOverlaySettings,
        positiveButtonClickListener: View.OnClickListener,
    ) {
        val btnGoBack = ViewCompat.requireViewById<TextView>(cardView, ViewIds.btnGoBack)
        val positiveButtonBackground = GradientDrawable()
        positiveButtonBackground.setColor(
            Color.parseColor(overlaySettings.themeSettings.positiveButtonBackgroundColor),
        )
        // Pixels, like the card's radius.
        positiveButtonBackground.cornerRadius = 8f
        btnGoBack.background = positiveButtonBackground
        btnGoBack.setTextColor(
            Color.parseColor(overlaySettings.themeSettings.positiveButtonTextColor),
        )

        // The listener receives the clicked button as its view, not the card.
        btnGoBack.setOnClickListener { v -> positiveButtonClickListener.onClick(v) }
    }

    private fun bindNegativeButton(
        cardView: View,
        overlaySettings: ZenlaVexUrlAlertOverlaySettings,
        negativeButtonClickListener: View.OnClickListener,
    ) {
        val btnDismiss = ViewCompat.requireViewById<TextView>(cardView, ViewIds.btnDismiss)
        val negativeButtonBackground = GradientDrawable()
        negativeButtonBackground.setColor(
            Color.parseColor(overlaySettings.themeSettings.negativeButtonBackgroundColor),
        )
        negativeButtonBackground.cornerRadius = 8f
        // The stroke width of 2 is in pixels. Only the negative button gets an outline.
        negativeButtonBackground.setStroke(
            2,
            Color.parseColor(overlaySettings.themeSettings.negativeButtonStrokeColor),
        )
        btnDismiss.background = negativeButtonBackground
        btnDismiss.setTextColor(
            Color.parseColor(overlaySettings.themeSettings.negativeButtonTextColor),
        )

        btnDismiss.setOnClickListener { v -> negativeButtonClickListener.onClick(v) }
    }
}
