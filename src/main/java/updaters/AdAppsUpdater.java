package updaters;

import androidx.annotation.NonNull;

import app.context.AppContext;
import com.lantavia.zenlavex.service.ZenlaVexObserverLogic;
import control.settings.ZenlaVexControl;

/**
 * Applies new lists of apps whose ads or web views are scanned: the running sensors are refreshed
 * and read the lists from the control settings.
 */
public final class AdAppsUpdater {
    private AdAppsUpdater() {
    }

    public static void refreshAdApps(@NonNull AppContext context, @NonNull ZenlaVexControl control) {
        ZenlaVexObserverLogic.getInstance(context).refreshSensors();
    }

    public static void refreshWebViewApps(@NonNull AppContext context, @NonNull ZenlaVexControl control) {
        ZenlaVexObserverLogic.getInstance(context).refreshSensors();
    }
}
