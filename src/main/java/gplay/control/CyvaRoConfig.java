/*
 * Holds control settings that arrive from a server: an instant-report flag, four clean flags and
 * three sets of registration strings. Only the report flag is persisted. The constructor reads it
 * from the "app_rep_control_stage" preferences, and applyServerControl writes it back there. The
 * other flags and the sets live in memory and start false and empty on each new instance.
 * applyServerControl is the only method here that changes state after construction. It applies the
 * clean flags first, then replaces sets from arrays, then notifies the single listener. Callers
 * share one instance through getInstance.
 */
package gplay.control;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;

public class CyvaRoConfig {
    /**
     * Created on the first getInstance call; the context passed to later calls is ignored.
     */
    public static CyvaRoConfig instance = null;

    public final AppContext context;
    public final ExceptionReporter errorReporter;
    public final LmbLogger loggerFactory;

    /**
     * Static, yet reassigned by every constructor call.
     */
    public static String logTag;

    /**
     * At most one listener; applyServerControl calls it only when no exception was thrown first,
     * and a null listener means no notification.
     */
    public ConfigChangeListener listener;

    /**
     * Defaults to true when the preference is absent or cannot be read.
     */
    public boolean reportInstantly;
    /**
     * Each flag keeps the last value received for its key and changes only when a later server
     * object carries that key again.
     */
    public boolean cleanRegFlag;
    public boolean cleanComFlag;
    public boolean cleanDevFlag;
    public boolean cleanLabFlag ;

    /**
     * The getters return these live objects, and updates replace them instead of clearing them, so
     * a set obtained earlier keeps its old contents after an update.
     */
    public Set<String> comRegistrations;
    public Set<String> labRegistrations;
    public Set<String> devRegistrations;

    /**
     * Wall-clock milliseconds of the last successful applyServerControl; stays 0 until one
     * completes.
     */
    public long lastUpdateTime;

    public CyvaRoConfig(AppContext context) {
        this.context = context;
        this.errorReporter = ExceptionReporter.getInstance();
        this.loggerFactory = LmbLogger.getInstance();

        logTag = loggerFactory.getTag(CyvaRoConfig.class);

        SharedPreferences settings = context.getPreferences("app_rep_control_stage");
        this.reportInstantly = loadBoolean(settings, "REPORT_INSTANTLY_APP_REP", true);
        this.cleanRegFlag = false;
        this.cleanComFlag = false;
        this.cleanDevFlag = false;
        this.cleanLabFlag = false;
        this.comRegistrations = new HashSet<>();
        this.labRegistrations = new HashSet<>();
        this.devRegistrations = new HashSet<>();
        this.lastUpdateTime = 0;
    }

    public static CyvaRoConfig getInstance(AppContext context) {
        if (instance == null) {
            instance = new CyvaRoConfig(context);
        }

        return instance;
    }

    @NonNull
    public Set<String> getComRegistrations() {
        return comRegistrations;
    }

    @NonNull
    public Set<String> getDevRegistrations() {
        return devRegistrations;
    }

    @NonNull
    public Set<String> getLabRegistrations() {
        return labRegistrations;
    }

    public boolean isCleanCom() {
        return cleanComFlag;
    }

    public boolean isCleanDev() {
        return cleanDevFlag;
    }

    public boolean isCleanLab() {
        return cleanLabFlag;
    }

    public boolean isCleanReg() {
        return cleanRegFlag;
    }

    /**
     * Duplicate entries collapse into one and an empty array gives an empty set; a JSONException
     * from getString propagates to the caller.
     */
    public final HashSet<String> parseRegistrations(@NonNull JSONArray data) throws JSONException {
        HashSet<String> registrations = new HashSet<>();
        for (int i = 0; i < data.length(); i++) {
            registrations.add(data.getString(i));
        }
        return registrations;
    }

    public void setListener(ConfigChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Returns defaultValue both when the key is absent and when the read throws, after passing the
     * exception to errorReporter.
     */
    public final boolean loadBoolean(@NonNull SharedPreferences prefs, @NonNull String prefKey, boolean defaultValue) {
        try {
            return prefs.getBoolean(prefKey, defaultValue);
        } catch (Exception exception) {
            errorReporter.handleException(exception);
        }
        return defaultValue;
    }

    /**
     * Keys missing from the object leave their fields untouched. If anything throws partway, the
     * fields already assigned keep their new values, but the editor is not applied, the listener
     * is not called and lastUpdateTime does not change. The exception is reported, not rethrown.
     */
    public void applyServerControl(JSONObject cyvaRo) {
        try {
            SharedPreferences settings = context.getPreferences("app_rep_control_stage");
            SharedPreferences.Editor editor = settings.edit();

            if (cyvaRo.has("repInst")) {
                reportInstantly = cyvaRo.optBoolean("repInst", true);
                editor.putBoolean("REPORT_INSTANTLY_APP_REP", reportInstantly);
            }

            // cleanReg true empties all three sets, while cleanReg false only resets the flag and
            // leaves the sets as they are.
            if (cyvaRo.has("cleanReg")) {
                cleanRegFlag = cyvaRo.optBoolean("cleanReg", false);
                if (cleanRegFlag) {
                    comRegistrations = new HashSet<>();
                    labRegistrations = new HashSet<>();
                    devRegistrations = new HashSet<>();
                }
            }

            if (cyvaRo.has("cleanCom")) {
                cleanComFlag = cyvaRo.optBoolean("cleanCom", false);
                if (cleanComFlag) {
                    comRegistrations = new HashSet<>();
                }
            }
            if (cyvaRo.has("cleanDev")) {

                cleanDevFlag = cyvaRo.optBoolean("cleanDev", false);
                if (cleanDevFlag) {
                    devRegistrations = new HashSet<>();
                }
            }
            if (cyvaRo.has("cleanLab")) {
                cleanLabFlag = cyvaRo.optBoolean("cleanLab", false);
                if (cleanLabFlag) {
                    labRegistrations = new HashSet<>();
                }
            }

            // The arrays are read after the clean steps, so they win: with cleanCom true and
            // comRegsAppRep ["a","b"], comRegistrations ends as {a, b}.
            JSONArray comArray = cyvaRo.optJSONArray("comRegsAppRep");
            if (comArray != null) {
                comRegistrations = parseRegistrations(comArray);
            }

            JSONArray labArray = cyvaRo.optJSONArray("labRegsAppRep");
            if (labArray != null) {
                labRegistrations = parseRegistrations(labArray);
            }

            JSONArray devArray = cyvaRo.optJSONArray("devRegsAppRep");
            if (devArray != null) {
                devRegistrations = parseRegistrations(devArray);
            }

            // The editor holds at most the repInst change, and apply writes it asynchronously.
            editor.apply();

            // The listener runs on the caller's thread, before lastUpdateTime is stamped.
            if (listener != null) {
                listener.onConfigChanged();
            }

            lastUpdateTime = System.currentTimeMillis();

        } catch (Exception exception) {
            errorReporter.handleException(exception);
        }
    }
}
