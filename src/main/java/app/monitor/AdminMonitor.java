/*
 * Tracks which packages are active device administrators and reports changes and rapid toggling.
 * setPermission reads the live admin list from DevicePolicyManager and compares it with the
 * package set kept in preferences under LAMBADA_DEVICE_ADMIN_KEY. It dispatches an admin event for
 * each package that lost or gained the role and saves the set when it changed. Observed states go
 * through recordStateChange into eventHistory, which flushHistory scans after each pass to send a
 * toggle event when a package switched at least three times in short windows.
 */
package app.monitor;

import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.errors.ExceptionReporter;
import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;
import storage.AppInfoDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdminMonitor extends SpecialPermissionMonitor {
    public static AdminMonitor instance;
    /**
     * Per-package timestamped 0/1 states in append order; recordStateChange skips consecutive
     * duplicates, and flushHistory empties a list once it triggers a toggle event or reaches five
     * records.
     */
    public final Map<String, ArrayList<StateRecord>> eventHistory = new HashMap<>();
    public Set<String> adminPackages = new HashSet<>();
    public AppInfoDatabase store;

    public AdminMonitor() {
        super(new HashSet<>(Arrays.asList(EventType.LMB_PERM_DEV_ADMIN, EventType.LMB_PERM_DEV_ADMIN_TOGGLES)), "LAMBADA_DEVICE_ADMIN_KEY");
    }

    // Counts pairs of differing states recorded less than 15 seconds apart
    public static int countRapidSwitches(int count, ArrayList<StateRecord> states) {
        // Compares every pair, not only neighbours, and adds to the passed-in count; records are
        // appended in elapsedRealtime order, so time2 - time1 is not negative. Example: 1 at 0 ms,
        // 0 at 5000 ms, 1 at 9000 ms give two differing pairs, 5000 ms and 4000 ms apart, while
        // the first and third share a state, so the result is count + 2.
        for (int i = 0; i < states.size() - 1; i++) {
            for (int j = i + 1; j < states.size(); j++) {
                long time1 = states.get(i).getTimestamp();
                int state1 = states.get(i).getState();
                long time2 = states.get(j).getTimestamp();
                int state2 = states.get(j).getState();
                if (state1 != state2 && (time2 - time1) < 15000) {
                    count++;
                }
            }
        }

        return count;
    }

    @NonNull
    synchronized public static AdminMonitor getInstance() {
        if (instance == null) {
            instance = new AdminMonitor();
        }
        return instance;
    }

    @NonNull
    public static AppSnapshot buildToggleEvent(boolean isBackgroundData, String packageName, int count) {
        return new AppSnapshot(EventType.LMB_PERM_DEV_ADMIN_TOGGLES, packageName, isBackgroundData)
                .putValue(EventKey.INTEGER_STATE, 1).putValue(EventKey.INTEGER_TOGGLES_COUNT, count);
    }

    @Override
    public void setPermission(boolean isBackgroundData) {
        if (isBackgroundData) {
            // On background passes the saved set replaces the in-memory one, so additions and
            // removals are measured against what was last stored.
            adminPackages = getPreferences().getStringSet("LAMBADA_DEVICE_ADMIN_KEY", new HashSet<>());
        }

        if (!isActive()) {
            return;
        }

        if (store == null) {
            store = AppInfoDatabase.getInstance(getContext());
        }

        DevicePolicyManager dpm = getContext().getSystemService(DevicePolicyManager.class);
        List<ComponentName> active = dpm.getActiveAdmins();

        Set<String> activePackages = new HashSet<>();
        if (active != null) {
            for (ComponentName cn : active) {
                String pkg = cn.getPackageName();
                activePackages.add(pkg);
                // Each active admin is recorded as state 1 on every pass; recordStateChange
                // ignores it when the last state was already 1.
                recordStateChange(pkg, 1);
            }
        }

        boolean flag = false;

        // Iterator removal drops packages that are no longer admins while looping; the set counts
        // as changed even when no event is sent.
        for (Iterator<String> i = adminPackages.iterator(); i.hasNext(); ) {
            String pkg = i.next();
            if (!activePackages.contains(pkg)) {
                flag = true;
                i.remove();
                // A loss event and state 0 are produced only while the package is still installed,
                // so an uninstalled admin disappears without an event.
                if (PackageEventMonitor.getInstance().isPackageInstalled(pkg)) {
                    AppSnapshot event = buildPolicyEvent(isBackgroundData, pkg, 0, false);
                    dispatchEvent(event);
                    recordStateChange(pkg, 0);
                }
            }
        }

        for (String pkg : activePackages) {
            // Returning here on deactivation skips both the preference save and flushHistory for
            // this pass.
            if (!isActive()) {
                return;
            }
            if (!adminPackages.contains(pkg)) {
                flag = true;
                AppSnapshot event = buildPolicyEvent(isBackgroundData, pkg, 1, true);
                dispatchEvent(event);
                adminPackages.add(pkg);
                recordStateChange(pkg, 1);
            }
        }

        if (flag) {
            savePreference(adminPackages);
        }

        flushHistory(isBackgroundData);
    }

    public final void flushHistory(boolean isBackgroundData) {
        ArrayList<String> removeKeys = new ArrayList<>();

        for (Map.Entry<String, ArrayList<StateRecord>> entry : eventHistory.entrySet()) {
            String packageName = entry.getKey();
            ArrayList<StateRecord> states = entry.getValue();

            int count = 0;
            if (states != null) {
                count = countRapidSwitches(count, states);
            }

            // Three or more rapid switches send a toggle event and restart the list; with fewer, a
            // list of five or more records is emptied without an event. Example: five records with
            // two switches are simply cleared.
            if (count >= 3) {
                AppSnapshot event = buildToggleEvent(isBackgroundData, packageName, count);
                // Replacing the value of an existing key is not a structural change to the
                // HashMap, so the iteration over entrySet continues.
                eventHistory.put(packageName, new ArrayList<>());
                removeKeys.add(packageName);
                dispatchEvent(event);
            } else if (states.size() >= 5) {
                eventHistory.put(packageName, new ArrayList<>());
            }
        }
    }

    public final DeviceAdminInfo findAdminInfo(String packageName) {
        // Returns the first receiver of the device-admin-enabled broadcast whose package matches,
        // or null; a receiver whose DeviceAdminInfo cannot be built is reported and skipped.
        PackageManager pm = getContext().getPackageManager();
        Intent intent = new Intent("android.app.action.DEVICE_ADMIN_ENABLED");
        for (ResolveInfo ri : pm.queryBroadcastReceivers(intent, PackageManager.GET_META_DATA)) {
            try {
                DeviceAdminInfo dai = new DeviceAdminInfo(getContext(), ri);
                if (packageName.equals(dai.getPackageName())) {
                    return dai;
                }
            } catch (Exception e) {
                ExceptionReporter.getInstance().handleException(e);
            }
        }

        return null;
    }

    @NonNull
    public final AppSnapshot buildPolicyEvent(boolean isBackgroundData, String packageName, int state, boolean appendPolicies) {
        AppSnapshot event = new AppSnapshot(EventType.LMB_PERM_DEV_ADMIN, packageName, isBackgroundData)
                .putValue(EventKey.INTEGER_STATE, state);

        // Policies are added only when appendPolicies is set and store has install info; store
        // must already be assigned by setPermission.
        if (store.getAppInstallInfo(packageName) != null && appendPolicies) {
            int policies = computePolicies(packageName);
            event.putValue(EventKey.INTEGER_POLICIES, policies);
        }

        return event;
    }

    // Bit i is set when the admin uses policy i
    public final int computePolicies(String packageName) {
        // A missing admin yields 0, the same as an admin using none of policies 0 through 9.
        // Example: usesPolicy true for 0 and 3 gives 1 | 8 = 9.
        DeviceAdminInfo dai = findAdminInfo(packageName);
        if (dai == null)
            return 0;
        int policies = 0;
        for (int i = 0; i <= 9; i++) {
            policies |= (dai.usesPolicy(i) ? 1 : 0) << i;
        }

        return policies;
    }

    public boolean isAdminEnabled(@NonNull String targetPackageName) {
        if (eventHistory.containsKey(targetPackageName)) {
            ArrayList<StateRecord> states = eventHistory.get(targetPackageName);
            return !states.isEmpty() && states.get(states.size() - 1).getState() == 1;
        }
        return false;
    }

    public final void recordState(String pkg, int state) {
        final long currentDeviceTimestamp = SystemClock.elapsedRealtime();

        final StateRecord currentRecord = new StateRecord(currentDeviceTimestamp, state);

        // Requires an existing list for pkg; recordStateChange creates one before the first call.
        ArrayList<StateRecord> states = eventHistory.get(pkg);
        states.add(currentRecord);

        eventHistory.put(pkg, states);
    }

    public final void recordStateChange(String pkg, int state) {
        // A record is appended only when the state differs from the last one, so repeated passes
        // with the same state add nothing.
        if (eventHistory.containsKey(pkg)) {
            ArrayList<StateRecord> states = eventHistory.get(pkg);
            if (states.isEmpty() || states.get(states.size() - 1).getState() != state) {
                recordState(pkg, state);
            }
        } else {
            eventHistory.put(pkg, new ArrayList<>());
            recordState(pkg, state);
        }
    }

    /**
     * Holds an elapsedRealtime timestamp in milliseconds and a state that callers set to 1 for
     * admin and 0 for not.
     */
    public class StateRecord {
        public long timestamp;
        public int state;

        public StateRecord(long timestamp, int state) {
            this.timestamp = timestamp;
            this.state = state;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public int getState() {
            return state;
        }
    }
}
