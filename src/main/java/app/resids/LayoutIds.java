package app.resids;

import resources.R;

/**
 * Layouts of the URL alert overlays.
 */
public final class LayoutIds {
    public static final int layout_url_alert_card = R.layout.layout_url_alert_card;
}
