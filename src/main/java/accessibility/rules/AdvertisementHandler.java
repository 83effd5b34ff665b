package accessibility.rules;

import android.accessibilityservice.AccessibilityService;

import androidx.annotation.NonNull;

import com.lantavia.lambada.sensors.PackageChangedSensor;

import accessibility.handlers.HandlerEvent;
import accessibility.handlers.NodeTextHandler;
import accessibility2.PackageHistory;
import app.accessibility.EventSnapshot;
import app.accessibility.NodeFeatureCounter;
import app.events2.EventKey;
import app.screen.ForegroundTracker;
import app.scan.packages.PackageSnapshot;
import app.context.AppContext;
import app.events2.EventType;

/**
 * Reports screens that look like advertisements.
 */
public final class AdvertisementHandler extends NodeTextHandler {
    public AdvertisementHandler(@NonNull final AppContext ctx) {
        super(ctx, EventType.LMB_ACC_ADVERTISEMENT);
    }

    @Override
    public HandlerEvent createEvent(@NonNull final AccessibilityService service,
                                    @NonNull final ForegroundTracker fgTracker,
                                    @NonNull final EventSnapshot event,
                                    @NonNull final String packageName,
                                    @NonNull final NodeFeatureCounter counter) {
        // Advertisement screens have at least:
        // - one clickable UI element
        // - no input fields
        // - a previous click event
        // - some matching resources, strings or buttons
        if (!counter.isCollected() || counter.getClickableCount() == 0) {
            // Nothing is reported until the counter has finished collecting.
            return null;
        }

        if (counter.getInputCount() > 0) {
            return null;
        }

        // The click flag is read from ForegroundTracker statically, not from the fgTracker passed
        // in.
        if (!ForegroundTracker.isSawClickEvent()) {
            return null;
        }

        // Any one of the view id, keyword or URL matches is enough to pass.
        if (counter.getViewIdCount() <= 0 && counter.getKeywordCount() <= 0 && counter.getUrlCount() <= 0) {
            return null;
        }

        // Resource and string counts are each reported together with their match arrays.
        final HandlerEvent result = new HandlerEvent(this, packageName, event);
        result.putValue(EventKey.INTEGER_UI_RESOURCES, counter.getViewIdCount());
        result.putValue(EventKey.ARRAY_UI_RESOURCES, counter.getViewIdMatches());

        result.putValue(EventKey.INTEGER_UI_STRINGS, counter.getKeywordCount());
        result.putValue(EventKey.ARRAY_UI_STRINGS, counter.getKeywordMatches());

        result.putValue(EventKey.INTEGER_UI_BUTTONS, counter.getUrlCount());
        result.putValue(EventKey.ARRAY_UI_BUTTONS_TEXT, counter.getUrlMatches());
        result.putValue(EventKey.INTEGER_UI_LINKS, counter.getUrlPatternCount());

        final PackageHistory history = PackageHistory.getInstance();
        final PackageHistory.HistoryEntry recentEntry = history.findRecentEntry(packageName);
        // The age is added only when history has a recent entry for the package.
        if (recentEntry != null) {
            result.putValue(EventKey.LONG_TIME_SINCE_LAST_FOREGROUND, recentEntry.getAgeMillis());
        }

        final PackageChangedSensor packageSensor = PackageChangedSensor.getInstance();
        final PackageSnapshot cached = packageSensor.getCachedPackage(packageName);
        // The launcher flag is added only when the sensor has the package cached.
        if (cached != null) {
            result.putValue(EventKey.BOOLEAN_HAS_LAUNCHER_ACTIVITY, cached.hasLauncher());
        }

        return result;
    }
}
