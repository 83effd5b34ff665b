/*
 * Maps each icon role to an Android mipmap resource id through static fields that are not final,
 * so they can be reassigned.
 */
package app.resources2;

import app.resources.R;

public final class IconIds {
	public static int /*< R.mipmap. */iconSync = R.mipmap.ic_sync;
	public static int /*< R.mipmap. */iconShield = R.mipmap.ic_sync_disabled;
	public static int /*< R.mipmap. */iconPhone = R.mipmap.ic_event_busy;
	public static int /*< R.mipmap. */iconMessage = R.mipmap.ic_sms_failed;
	public static int /*< R.mipmap. */iconWarning = R.mipmap.ic_warning;
	public static int /*< R.mipmap. */iconInfo = R.mipmap.ic_info;
}
