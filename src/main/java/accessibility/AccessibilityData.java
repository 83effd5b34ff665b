package accessibility;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;

import analytics.timed.TimedJsonEvent;
import app.context.AppContext;
import app.control.ControlConfig;
import app.events2.AppSnapshot;
import app.events2.EventType;
import tracker.PackageTracker;

/**
 * A behavioural (BX) event of one app, sent for a cloud lookup: the event's JSON, its type and
 * package, and the control the cloud answered with (its code is the category; a silent control
 * means the event is ignored).
 */
public class AccessibilityData extends TimedJsonEvent {

    @NonNull
    public final EventType type;
    @NonNull
    public final String packageName;
    @Nullable
    public ControlConfig control;

    public AccessibilityData(long startTime, long endTime, @NonNull AppSnapshot event,
                             @NonNull String packageName, @NonNull AppContext context) throws JSONException {
        super(startTime, endTime, event.toJson(context));
        this.type = event.getType();
        this.packageName = packageName;
    }

    /**
     * Throws NoSuchFieldException when the event names no package.
     */
    @NonNull
    public static AccessibilityData create(@NonNull AppContext context, @NonNull PackageTracker tracker,
                                           @NonNull AppSnapshot event) throws JSONException, NoSuchFieldException {
        String packageName = event.getPackageName();
        if (packageName == null) {
            throw new NoSuchFieldException("packageName");
        }
        long time = event.getTimestamp();
        return new AccessibilityData(time, time, event, packageName, context);
    }

    public void setControl(@Nullable ControlConfig control) {
        this.control = control;
    }

    /** True until the cloud answered, and when it answered silent. */
    public boolean isIgnored() {
        return control == null || control.isSilent();
    }

    /** The control's code, or -1 before the cloud answered. */
    public int getCategory() {
        return control != null ? control.getCode() : -1;
    }

    @NonNull
    public EventType getType() {
        return type;
    }

    @NonNull
    public String getEventName() {
        return type.name();
    }

    @NonNull
    public String getPackageName() {
        return packageName;
    }

    /** The package the event is about; whitelisting and throttling go by it. */
    @NonNull
    public String getName() {
        return packageName;
    }

    public long getStart() {
        return startTime;
    }

    public long getEnd() {
        return endTime;
    }
}
