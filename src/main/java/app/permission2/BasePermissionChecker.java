package app.permission2;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.bd.android.shared.accessibility.BdAccessibilityService;

import java.util.ArrayList;
import java.util.List;

import app.context.AppContext;

/**
 * Base of the observer's monitors and sensors: holds the permissions a component needs (Android
 * permission names or the special "ACCESSIBILITY", "NOTIFICATION_ACCESS" and
 * "PACKAGE_USAGE_STATS") and the session hooks its owner calls.
 */
public abstract class BasePermissionChecker implements PermissionListener {
    private final String[] permissions;

    public BasePermissionChecker(String[] permissions) {
        this.permissions = permissions;
    }

    /**
     * @return the permissions this component needs, or null when it needs none
     */
    public String[] getPackageArray() {
        return permissions;
    }

    /**
     * @return the needed permissions that are granted (granted true) or missing (granted false)
     */
    @NonNull
    public List<String> getPackages(@NonNull Context context, boolean granted) {
        List<String> result = new ArrayList<>();
        if (permissions != null) {
            for (String permission : permissions) {
                if (isGranted(context, permission) == granted) {
                    result.add(permission);
                }
            }
        }
        return result;
    }

    /**
     * @return true when at least one needed permission is missing
     */
    public boolean reportMissing(@NonNull Context context) {
        return !getPackages(context, false).isEmpty();
    }

    public static boolean isGranted(@NonNull Context context, @NonNull String permission) {
        switch (permission) {
            case "ACCESSIBILITY":
                return BdAccessibilityService.isAccessibilitySettingsOn(context);
            case "NOTIFICATION_ACCESS":
                return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
            case "PACKAGE_USAGE_STATS": {
                AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (appOps == null) {
                    return false;
                }
                int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName())
                        : appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
                return mode == AppOpsManager.MODE_ALLOWED;
            }
            default:
                return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public void onSessionStart(AppContext context) {
    }

    public void onSessionEnd(AppContext context) {
    }

    public void onSessionStop(AppContext context) {
    }
}
