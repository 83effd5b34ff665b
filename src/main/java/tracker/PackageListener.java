package tracker;

import android.content.pm.PackageInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.context.AppContext;
import app.timing.TimedPair;

/**
 * Listener for package install, update and removal events.
 *
 */

public interface PackageListener {

    /**
     * @param app      Context that made the call.
     * @param packageName BR intent's package name
     * @param ai        record to update
     * @param pi        BR package info
     * @param timing    package install timing
     */
    void onPackageAdded(@NonNull AppContext app, @NonNull PackageName packageName,
                        @NonNull AppInfo ai, @Nullable PackageInfo pi, @NonNull TimedPair timing);

    /**
     * @param app      Context that made the call.
     * @param packageName BR intent's package name
     * @param ai        record to update
     * @param timing    package removal timing
     */
    void onPackageRemoved(@NonNull AppContext app, @NonNull PackageName packageName,
                          @NonNull AppInfo ai, @NonNull TimedPair timing);

    /**
     * @param app         Context that made the call.
     * @param packageName BR intent's package name
     * @param oldAi       Old record, possibly null.
     * @param ai          New record
     * @param pi          New package info.
     * @param timing      Package update timing.
     */
    void onPackageUpdated(@NonNull AppContext app, @NonNull PackageName packageName,
                          @Nullable AppInfo oldAi, @NonNull AppInfo ai, @Nullable PackageInfo pi,
                          @NonNull TimedPair timing);
}
