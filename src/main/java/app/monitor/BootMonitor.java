/*
 * Reports a device boot: when disableRecreate runs, it takes the boot timestamp from Environment2
 * and dispatches a boot event carrying it as a date string. The session hooks do nothing.
 */
package app.monitor;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.core.Environment2;
import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;

import java.util.Arrays;
import java.util.HashSet;

public class BootMonitor extends BaseFeature {
    public static BootMonitor instance;

    public BootMonitor() {
        super(new HashSet<>(Arrays.asList(EventType.LMB_GLOBAL_DEVICE_BOOT)));

        markForced();
    }

    @NonNull
    synchronized public static BootMonitor getInstance() {
        if (instance == null) {
            instance = new BootMonitor();
        }
        return instance;
    }

    @Override
    public void onSessionStart(AppContext context) {

    }

    @Override
    public synchronized void onSessionEnd(AppContext context) {

    }


    @Override
    public synchronized void disableRecreate() {
        String bootTs = Environment2.requireInstance().consumeBootTime();
        // A null or empty timestamp sends no event, but recreateOnCreate is still cleared below.
        if (bootTs != null && !bootTs.isEmpty()) {
            AppSnapshot event = new AppSnapshot(EventType.LMB_GLOBAL_DEVICE_BOOT, null).putValue(EventKey.STRING_DATE, bootTs);
            dispatchEvent(event);
        }

        recreateOnCreate = false;
    }
}
