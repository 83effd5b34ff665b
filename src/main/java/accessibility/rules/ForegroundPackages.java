package accessibility.rules;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

import app.context.AppContext;
import tracker.AppInfo;
import tracker.PackageTracker;

/**
 * The packages whose coming to the foreground is reported: apps installed while the tracker was
 * collecting that have not run yet (no first-run time).
 */
public final class ForegroundPackages {
    private ForegroundPackages() {
    }

    @NonNull
    public static Set<String> getPackages() {
        Set<String> result = new HashSet<>();
        for (AppInfo info : PackageTracker.getInstance(AppContext.requireInstance()).getAppInfos()) {
            if (info.isCollecting() && info.getTime() == null) {
                result.add(info.getPackageName().toString());
            }
        }
        return result;
    }
}
