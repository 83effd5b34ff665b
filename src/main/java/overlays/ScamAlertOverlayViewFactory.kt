package overlays

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import belbedex.urlalert.UrlAlertOverlayBuilder
import com.lantavia.evrovio.belbedex.internal.model.settings.feature.BelbeDexUrlAlertOverlaySettings
import com.lantavia.evrovio.zenlavex.internal.model.settings.feature.ZenlaVexUrlAlertOverlaySettings

/**
 * Builds the scam alert's URL card: the chat protection's URL alert card, themed by the scam alert's
 * overlay settings.
 */
internal object ScamAlertOverlayViewFactory {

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
    ): View = UrlAlertOverlayBuilder.createCard(
        context,
        overlaySettings.let {
            BelbeDexUrlAlertOverlaySettings(
                it.id, it.viewSmsThreatUrlDetailsActionId, it.viewNotificationThreatUrlDetailsActionId,
                it.viewChatAlertThreatUrlDetailsActionId, it.appName, it.themeSettings, it.commonThemeSettings
            )
        },
        url, appName, appIcon, urlIcon, title, bulletTexts, onViewDetailsButtonClicked, onCloseButtonClicked
    )
}
