package sim;

import android.content.Context;

import androidx.annotation.NonNull;

import app.context.AppContext;

/**
 * SIM-related settings the control stages set: the mask of SMS kinds to look at ("smsMask").
 */
public final class SimInfo {
    private static SimInfo instance;

    private final AppContext context;

    private SimInfo(@NonNull AppContext context) {
        this.context = context;
    }

    @NonNull
    public static synchronized SimInfo getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new SimInfo(AppContext.getInstance(context));
        }
        return instance;
    }

    public void setSmsMask(int mask) {
        context.getPreferences("SIM_INFO").edit().putInt("SMS_MASK", mask).apply();
    }

    /** The stored SMS mask, which message analysis uses as its limit (0 when never set). */
    public int getLimit() {
        return context.getPreferences("SIM_INFO").getInt("SMS_MASK", 0);
    }
}
