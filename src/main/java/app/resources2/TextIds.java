/*
 * Holds the string resource ids for a title, a message and a button label in reassignable static
 * fields.
 */
package app.resources2;

import app.resources.R;

public final class TextIds {
	public static int /*< R.string. */labelTitle = R.string.lmb_app_name;
	public static int /*< R.string. */labelMessage = R.string.lmb_diagnostics_info;
	public static int /*< R.string. */labelButton = R.string.lmb_diagnostics_send;
}
