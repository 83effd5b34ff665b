package foreground;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.context.AppContext;
import app.monitor.BaseFeature;

/**
 * Holds the monitors other components add to the observer on top of its own list. The observer
 * takes them when it builds its monitor list and resets them when it starts.
 */
public class SessionManager {
    private static SessionManager instance;

    private final List<BaseFeature> extraFeatures = new CopyOnWriteArrayList<>();

    @NonNull
    public static synchronized SessionManager getInstance(@NonNull AppContext context) {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public void register(@NonNull BaseFeature feature) {
        extraFeatures.add(feature);
    }

    /**
     * @return the added monitors, each now reporting to listener
     */
    @NonNull
    public List<BaseFeature> queryItems(@NonNull BaseFeature.FeatureListener listener) {
        List<BaseFeature> items = new ArrayList<>(extraFeatures);
        for (BaseFeature feature : items) {
            feature.setListener(listener);
        }
        return items;
    }

    /**
     * Brings the added monitors up to date with the current configuration.
     */
    public void reset(@NonNull AppContext context) {
        for (BaseFeature feature : extraFeatures) {
            feature.updateLifecycle(context);
        }
    }
}
