/*
 * Emits permission snapshots of the LMB_PERM_APP type through a single shared instance.
 * onSessionEnd saves the PermissionTracker and a new PermissionCallback, and at most once starts a
 * thread that clears active2 and then refreshes the installed packages. After that,
 * disableRecreate asks the tracker to sync permission states, using this monitor and the saved
 * callback. The callback passes each snapshot to dispatchEvent, and its onComplete calls
 * resetPermissions, which ends in markDestroyed. active2 is the state shared between the sync
 * thread and callers of disableRecreate.
 */
package app.monitor;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.HashSet;

import app.context.AppContext;
import app.events2.AppSnapshot;
import app.events2.EventType;
import app.logging.LmbLogger;
import app.permission.PermissionTracker;

public class AppPermissionMonitor extends BaseFeature {

    private static AppPermissionMonitor instance;

    /**
     * Volatile because the sync thread writes it and disableRecreate may read it on another
     * thread. In this class it only ever changes from true to false.
     */
    private volatile boolean active2 = true;
    private boolean syncStarted = false;
    private PermissionTracker appOpsStore = null;
    private PermissionCallback callback = null;

    private final LmbLogger tagHelper = LmbLogger.getInstance();
    private final String tag4 = tagHelper.getTag(this);

    public AppPermissionMonitor() {
        super(new HashSet<EventType>(Arrays.asList(
                EventType.LMB_PERM_APP)));
    }

    @NonNull
    public static synchronized AppPermissionMonitor getInstance() {
        if (instance == null)
            instance = new AppPermissionMonitor();

        return instance;
    }

    @Override
    public synchronized void disableRecreate() {
        // active2 turns false only inside the thread that onSessionEnd starts, so callback has
        // already been assigned whenever the sync below runs.
        if (active2) {
            return;
        }
        final PermissionTracker store = PermissionTracker.getInstance(AppContext.requireInstance());
        store.syncPermissionStates(this, callback);
    }

    /**
     * Reached through PermissionCallback.onComplete. It runs the empty onSessionStart with a null
     * context and then markDestroyed.
     */
    private void resetPermissions() {
        onSessionStart(null);
        markDestroyed();
    }

    @Override
    public void onSessionStart(AppContext context) {
    }

    @Override
    public synchronized void onSessionEnd(AppContext context) {
        appOpsStore = PermissionTracker.getInstance(context);
        // Every session end replaces the callback, so a later disableRecreate hands the tracker
        // the newest one.
        callback = new PermissionCallback();

        // The package sync runs at most once. syncStarted is set before the thread is created, so
        // later session ends start no new thread.
        if (!syncStarted) {
            syncStarted = true;
            final Thread first = new Thread() {
                public void run() {
                    // Cleared before the package refresh, so a concurrent disableRecreate may
                    // start a sync while the refresh is still running.
                    active2 = false;

                    PermissionTracker store = PermissionTracker.getInstance(AppContext.requireInstance());
                    store.refreshInstalledPackages();
                }
            };
            first.start();
        }
    }

    /**
     * An inner, non-static class, so it can call the enclosing monitor's dispatchEvent and
     * resetPermissions.
     */
    public class PermissionCallback implements PermissionTracker.PermissionListener {

        @Override
        public void onEvent(AppSnapshot event) {
            dispatchEvent(event);
        }

        @Override
        public void onComplete() {
            resetPermissions();
        }
    }
}
