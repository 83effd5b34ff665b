package app.resids;

import resources.R;

/**
 * Views of the URL alert card (layout_url_alert_card).
 */
public final class ViewIds {
    public static final int imageAlertLevel = R.id.imageAlertLevel;
    public static final int tvTitle = R.id.tvTitle;
    public static final int tvAppName = R.id.tvAppName;
    public static final int imageSourceAppIcon = R.id.imageSourceAppIcon;
    public static final int tvSentVia = R.id.tvSentVia;
    public static final int tvLinkUrl = R.id.tvLinkUrl;
    public static final int tvAdviceTitle = R.id.tvAdviceTitle;
    public static final int tvAdviceItem0 = R.id.tvAdviceItem0;
    public static final int tvAdviceItem1 = R.id.tvAdviceItem1;
    public static final int tvAdviceItem2 = R.id.tvAdviceItem2;
    public static final int tvAdviceItem3 = R.id.tvAdviceItem3;
    public static final int adviceItemDot0 = R.id.adviceItemDot0;
    public static final int adviceItemDot1 = R.id.adviceItemDot1;
    public static final int adviceItemDot2 = R.id.adviceItemDot2;
    public static final int adviceItemDot3 = R.id.adviceItemDot3;
    public static final int btnGoBack = R.id.btnGoBack;
    public static final int btnDismiss = R.id.btnDismiss;
}
