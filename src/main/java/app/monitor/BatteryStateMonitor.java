/*
 * Holds the single instance of a feature whose only event type is LMB_DSTATE_BATTERY. Both session
 * hooks are empty, so this class keeps no state and registers nothing of its own. It only passes
 * its one event type to BaseFeature.
 */
package app.monitor;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.HashSet;

import app.context.AppContext;
import app.events2.EventType;

public class BatteryStateMonitor extends BaseFeature {
    private static BatteryStateMonitor instance;

    public BatteryStateMonitor() {
        super(new HashSet<EventType>(Arrays.asList(
                EventType.LMB_DSTATE_BATTERY)));
    }

    @NonNull
    public static synchronized BatteryStateMonitor getInstance() {
        // Creates the monitor lazily, under the class lock.
        if (instance == null)
            instance = new BatteryStateMonitor();

        return instance;
    }

    @Override
    public void onSessionStart(AppContext context) {
    }

    @Override
    public synchronized void onSessionEnd(AppContext context) {
    }

}
