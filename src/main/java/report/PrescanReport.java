/*
 * Builds a prescan report for one package from the base report JSON, the prescan command id and
 * the scan engine's file version. A nested object under "a" adds the package name, fields of the
 * APK info, the top directory of its path and the system-app flag. File version and system-app
 * flag are fixed at construction, while the APK info is read when toJson runs.
 */
package report;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lantavia.antimalware.falx.FalxApkInfo;

import app.cloud3.CommandType;
import app.core.Environment2;
import app.errors.ExceptionReporter;
import app.reporting.BaseReport;
import engine.ScanEngine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrescanReport extends BaseReport {

    public final String packageName;
    public final String fileVersion;
    public final FalxApkInfo apkInfo;
    public final boolean systemApp;

    public PrescanReport(@NonNull String packageName, @NonNull FalxApkInfo apkInfo, @NonNull ScanEngine scanEngine) {

        this(packageName, apkInfo, scanEngine, Environment2.requireInstance());
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("s", CommandType.PRESCAN.getId());
            json.put("fv", this.fileVersion);

            JSONObject app = new JSONObject();
            app.put("m", apkInfo.c);
            app.put("e", apkInfo.e);
            app.put("p", packageName);
            // JSONObject.put with a null value removes the key, so "c" is left out when the list
            // is null, and "path" likewise when topDirectory returns null.
            app.put("c", apkInfo.d != null? new JSONArray(apkInfo.d) :
                null);
            app.put("path", topDirectory(apkInfo.a));
            app.put("sys_app", systemApp);
            json.put("a", app);

        } catch (JSONException e) {
            ExceptionReporter.getInstance().handleException(e);
        }
        return json;
    }

    /**
     * Returns the first path segment: "/data/app/x.apk" splits into "", "data", "app", "x.apk" and
     * yields "data". A relative path gives null, and so does "/" alone, which splits into no
     * parts.
     */
    public String topDirectory(@Nullable String path) {

    	if (path == null) {
    		return null;
    	}
        path = path.trim();

        if (!path.startsWith("/")) {
            return null;
        }

        String[] parts = path.split("/");
        if (parts.length < 2) {
            return null;
        }

        return parts[1];
    }

    public PrescanReport(
    	@NonNull String packageName, @NonNull FalxApkInfo apkInfo, @NonNull ScanEngine scanEngine, @NonNull Environment2
            env) {
        
        this.packageName = packageName;
        this.apkInfo = apkInfo;
        this.fileVersion = scanEngine.getFileVersion();
        this.systemApp = env.matchesFilter(packageName);
    }
}
