/*
 * Static helpers for the app-lock feature. They flip the shared lock-view showing flag, dispatch
 * unlock events and build the tap target of the permanent foreground-service notification. They
 * also answer whether usage stats can be used and whether the smart Wi-Fi prompt is due. The
 * usage-stats and prompt checks read their stored state from the TrustedDeviceStore singleton.
 */
package antitheft2;

import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.bd.android.shared.BDHashing;
import com.bd.android.shared.BDUtils;
import com.bd.android.shared.SharedUtils;
import com.bd.android.shared.notifications.NotificationsUtils;
import com.lantavia.applock.sdk.commands.APP_LOCK;
import com.lantavia.applock.sdk.commands.UnlockType;
import com.lantavia.applock.sdk.internal.ui.LockView;
import com.lantavia.evrovio.sdk.core.PhotoDetails;

import applock.R;
import app.events.EventDispatcher;
import time.Clock;

import java.util.Calendar;

import androidx.core.app.NotificationCompat;

public class AppLockHelper {
    /**
     * Always returns false.
     */
    public static boolean isFeatureDisabled() {
        return false;
    }

    /**
     * The flag is written before the restart request. Setting it to false, or true while
     * AppLockManager is not initialized, changes only the flag.
     */
    public static void setShowing(boolean showing, String callerId) {
        BDUtils.logDebugDebug("AppLock-Utils", "setting 'isShowing' -> " + showing + ". Set was made in -> " + callerId);
        LockView.isShowing = showing;
        if (showing && AppLockManager.isInitialized()) {
            AppLockManager.getInstance().updateServices("restart");
        }
    }

    /**
     * A null package name drops the event, so no unlock is dispatched for it.
     */
    public static void postUnlockEvent(String packageName, boolean success, PhotoDetails photoDetails, UnlockType unlockType) {
        if (packageName != null) {
            EventDispatcher.INSTANCE.dispatch(new APP_LOCK.EVT_APP_UNLOCK(packageName, success, photoDetails, unlockType));
        }
    }

    public static NotificationCompat.Builder createForegroundNotification(Context context) {
        // The notification drawable is used only when the debug boolean resource is true;
        // otherwise 0 is passed on as the icon.
        int icon = context.getResources().getBoolean(R.bool.app_is_debug) ? R.drawable.ic_notification : 0;
        Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (appIntent == null) {
            // use an empty intent when the package has no launcher activity
            appIntent = new Intent();
        }
        appIntent.putExtra("source", "permanent_foreground_notification");
        // The request code is a hash of the same tag string, so every call targets the same
        // PendingIntent slot.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, BDHashing.hash_String("permanent_foreground_notification"), appIntent, 201326592);
        NotificationCompat.Builder notification = NotificationsUtils.getForegroundServicesNotification(context, icon);
        notification.setContentIntent(pendingIntent);
        return notification;
    }

    /**
     * Only reports whether the usage-access settings screen resolves (cached by the store);
     * whether access is actually granted is checked by hasUsageStatsPermission.
     */
    public static boolean isUsageStatsAllowed() {
        return TrustedDeviceStore.getInstance().canUseUsageStats();
    }

    public static boolean shouldShowSmartWifiPrompt(Context context) {
        boolean result;

        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);

        TrustedDeviceStore tds = TrustedDeviceStore.getInstance();

        // Example: on Wi-Fi with smart Wi-Fi enabled at 21:30, and the dialog last recorded
        // yesterday, this is true; at 19:59, or after a dialog time already stored today, it is
        // false.
        result = SharedUtils.isInternetOnThroughWIFI(context)
                && tds.isSmartWifiEnabled()
                && hour >= 20 // between 8PM and 11:59 PM
                && !tds.isSameDay(tds.getSmartUnlockDialogTime(), Clock.now());

        return result;
    }

    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            return false;
        }

        // Checks the op for this app's own uid; any mode other than MODE_ALLOWED, including the
        // default mode, yields false.
        int mode =  appOps.checkOpNoThrow("android:get_usage_stats",
               Process.myUid(), context.getPackageName());

        return mode == AppOpsManager.MODE_ALLOWED;
    }
}
