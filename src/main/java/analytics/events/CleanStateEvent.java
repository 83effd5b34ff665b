/*
 * Takes a one-time snapshot of configuration, clean-state, observer, screen and accessibility
 * values when constructed and serializes them as a control report. The short constructor fetches
 * every collaborator from its singleton and delegates to the full constructor, which reads each
 * value once into a final field; toJson only writes those fields on top of the BaseEvent JSON.
 * Permission identifiers become a JSON array of short names. An accessibility check runs on an
 * AppSession built from the screen monitor's last on and off times.
 */
package analytics.events;

import androidx.annotation.NonNull;

import com.lantavia.lambada.cs.CleanState;
import com.lantavia.lambada.service.LambadaObserverLogic;

import accessibility2.AccessibilityMonitor;
import accessibility2.AppSession;
import app.cloud3.CommandType;
import app.context.AppContext;
import app.cyvaro.CyvaRoConfig;
import app.core.Environment2;
import app.errors.ExceptionReporter;
import app.playmonitor.MonitorManager;
import vd.ScreenStateMonitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CleanStateEvent extends BaseEvent {
    public final JSONArray permissions3;
    public final boolean sendingDisabled;
    public final boolean inCleanState;
    public final long minValue;
    public final long maxValue;
    public final boolean accMf;
    public final int cmacValue;
    public final boolean bxScan;
    public final boolean alertEnabled;
    public final boolean accEverMf;
    public final boolean gplayScan;
    public final ExceptionReporter logger;

    public CleanStateEvent(@NonNull AppContext context, long currentTimeMillis) {
        this(context, currentTimeMillis,
                CyvaRoConfig.getInstance(context),
                CleanState.getInstance(context),
                LambadaObserverLogic.getInstance(context),
                ScreenStateMonitor.getInstance(context),
                AccessibilityMonitor.getInstance(),
                Environment2.requireInstance(),
                ExceptionReporter.getInstance());
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("s", CommandType.CONTROL.getId());
            json.put("sendingDisabled", sendingDisabled);
            json.put("inCleanState", inCleanState);
            json.put("cmac", cmacValue);
            json.put("bx_scan", bxScan);
            json.put("bx_alert", alertEnabled);
            json.put("gplay_scan", gplayScan);

            // The two acc flags are written only when true, so a false value shows up as an absent
            // key rather than as false.
            if (accMf) {
                json.put("acc_mf", true);
            }

            if (accEverMf) {
                json.put("acc_ever_mf", true);
            }

            // permissions3 is null when the identifier lookup failed or returned null, and
            // org.json's put then removes the "mp" key instead of writing a value.
            json.put("mp", permissions3);
            json.put("min", minValue);
            json.put("max", maxValue);
            return json;
        } catch (JSONException e) {
            logger.handleException(e);
            return json;
        }
    }

    @NonNull
    public AppSession buildRequest(@NonNull AppContext context, @NonNull ScreenStateMonitor monitor, long duration) {
        // Either time may be null; a missing value is passed as 0 so the builder always gets a
        // number.
        Long lastOnTime = monitor.getLastScreenOnTime();
        Long lastOffTime = monitor.getLastScreenOffTime();

        return new AppSession.Builder(context)
                .setStartTime(lastOnTime != null ? lastOnTime.longValue() : 0L)
                .setEndTime(lastOffTime != null ? lastOffTime.longValue() : 0L)
                .setDuration(duration)
                .build();
    }

    /**
     * Returns null when uploadIdentifiers throws or yields null, reporting any exception through
     * logger; otherwise returns one entry per identifier, in the same order.
     */
    public JSONArray permissionNames(@NonNull LambadaObserverLogic logic, @NonNull Environment2 environment) {
        String[] identifiers = null;
        try {
            identifiers = logic.uploadIdentifiers();
        } catch (Exception e) {
            logger.handleException(e);
        }

        if (identifiers == null) {
            return null;
        }

        JSONArray array = new JSONArray();

        for (int i = 0; i < identifiers.length; i++) {
            String id = identifiers[i];
            // Strips the 19-character "android.permission." prefix, so "android.permission.CAMERA"
            // becomes "CAMERA"; other identifiers are kept unchanged.
            if (id.startsWith("android.permission.")) {
                id = id.substring(19);
            }
            array.put(id);
        }

        return array;
    }

    /**
     * The time passed in becomes the AppSession duration, and the result is whatever
     * handleSnapshot reports for that session.
     */
    public boolean checkRequest(@NonNull AppContext appContext, @NonNull ScreenStateMonitor monitor, @NonNull AccessibilityMonitor accessibilityMonitor, long currentTime) {
        AppSession request = buildRequest(appContext, monitor, currentTime);
        return accessibilityMonitor.handleSnapshot(request);
    }

    public CleanStateEvent(
            @NonNull AppContext appContext,
            long currentTimeMillis,
            @NonNull CyvaRoConfig cyvaRoConfig,
            @NonNull CleanState cleanState,
            @NonNull LambadaObserverLogic lambadaObserverLogic,
            @NonNull ScreenStateMonitor screenStateMonitor,
            @NonNull AccessibilityMonitor accessibilityMonitor,
            @NonNull Environment2 environment2,
            @NonNull ExceptionReporter reporter) {

        // An exception from this call leaves the constructor, whereas the second call inside
        // permissionNames catches and reports its own failures.
        super(lambadaObserverLogic.uploadIdentifiers());

        // logger must be assigned before permissionNames runs, since that method reports lookup
        // failures through it.
        this.logger = reporter;

        permissions3 = permissionNames(lambadaObserverLogic, environment2);

        sendingDisabled = cyvaRoConfig.hasValidActivationState();

        bxScan = cyvaRoConfig.isBxScanEnabled();
        minValue = cyvaRoConfig.getMinActivationState().getValue();
        maxValue = cyvaRoConfig.getMaxActivationState().getValue();

        alertEnabled = lambadaObserverLogic.isBehavioralEnabled();

        inCleanState = cleanState.isInCleanState();
        cmacValue = cleanState.getCacheSize();

        // accMf comes from handleSnapshot on a session built from the screen times; accEverMf
        // comes from isMalfunctioning for the context.
        accMf = checkRequest(appContext, screenStateMonitor, accessibilityMonitor, currentTimeMillis);
        accEverMf = accessibilityMonitor.isMalfunctioning(appContext);

        // Read from static MonitorManager state rather than an injected object, so the full
        // constructor cannot substitute it.
        gplayScan = MonitorManager.isActive();
    }

}
