package updaters;

import androidx.annotation.NonNull;

import app.context.AppContext;
import com.lantavia.zenlavex.service.ZenlaVexObserverLogic;
import control.settings.ZenlaVexControl;

/**
 * Applies a new list of watched social (chat) apps: the running sensors are refreshed, and the
 * chat monitor reads the list from the control settings on each event.
 */
public final class SocialAppsUpdater {
    private SocialAppsUpdater() {
    }

    public static void refreshSocialApps(@NonNull AppContext context, @NonNull ZenlaVexControl control) {
        ZenlaVexObserverLogic.getInstance(context).refreshSensors();
    }
}
