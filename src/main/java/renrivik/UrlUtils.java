/*
 * Builds request URLs and the User-Agent header value for the HTTP client; askServer uses joinPath
 * and buildUserAgent for its requests.
 */
package renrivik;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bd.android.shared.BDUtils;

public class UrlUtils {
    public static final String logTag = "d";

    public static String ensureTrailingSlash(String baseUrl) {
        if (baseUrl.endsWith("/")) {
            return baseUrl;
        }
        StringBuilder newUrl = new StringBuilder();
        newUrl.append(baseUrl);
        newUrl.append("/");
        return newUrl.toString();
    }

    /**
     * Produces package/version (Android release; model/build id), for example com.example.app/2.1
     * (Android 13; ModelX/BUILD1). A null context gives null, and askServer then sends no
     * User-Agent header; an unknown package falls back to a fixed default version string.
     */
    public static String buildUserAgent(Context context) {
        if (context == null) {
            return null;
        }
        String packageName = context.getPackageName();
        String packageVersion;
        try {
            packageVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            BDUtils.logDebugError(logTag, e.toString());
            packageVersion = "1.0_default_version";
        }
        String osName = "Android " + Build.VERSION.RELEASE;
        StringBuilder userAgent = new StringBuilder();
        userAgent.append(packageName);
        userAgent.append("/");
        userAgent.append(packageVersion);
        userAgent.append(" (");
        userAgent.append(osName);
        userAgent.append("; ");
        userAgent.append(Build.MODEL);
        userAgent.append("/");
        userAgent.append(Build.ID);
        userAgent.append(")");
        return userAgent.toString();
    }

    public static String joinPath(String server, String service) {
        if (service == null || service.isEmpty()) {
            return server;
        }
        if (server.endsWith("/")) {
            server = new StringBuilder().append(server).append(service.startsWith("/") ? service.substring(1) : service).toString();
        } else {
            server = new StringBuilder().append(server).append(!service.startsWith("/") ? "/" + service : service).toString();
        }
        return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
    }
}
