/*
 * Combines the component and logger contracts with access to a non-null Settings2 configuration.
 */
package app.settings2;

import app.platform.Component;
import app.platform.Settings2;

import org.jetbrains.annotations.NotNull;

import app.logging.Logger;

public interface SettingsProvider extends Component, Logger {
	@NotNull
	Settings2 getConfig();
}
