/*
 * Foreground service that hosts the app-lock engine: it creates an ApplockEngine, keeps itself in
 * the foreground with a notification, and passes each start intent's action to the engine. Both
 * onCreate and onStartCommand stop the service when AppLockManager is not initialized, so the
 * engine only exists while that manager is ready. The foreground type is rebuilt on every start
 * from whether the app or lock view is on screen and from camera, photo and location permissions.
 * If the system rejects that set, the start is retried with the special-use type alone.
 */
package com.lantavia.applock.sdk.internal;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.core.app.ServiceCompat;

import com.bd.android.shared.SharedUtils;
import com.bd.android.shared.logging.FileLogging;
import com.bd.android.shared.services.ForegroundService;
import com.lantavia.applock.sdk.commands.EvroVioCommandsKt;
import com.lantavia.applock.sdk.internal.ui.LockView;
import com.lantavia.evrovio.sdk.core.EvroVioProvider;

import app.diagnostics.SdkLogger;

import java.util.List;

import antitheft2.AppLockHelper;

import app.network2.LocationFetcher;

import applock.engine.ApplockEngine;

import antitheft2.AppLockManager;

public class PollingService extends ForegroundService {

    private static final String TAG = "PollingService";

    public ApplockEngine engine;

    /**
     * Writes "[tag]: message" to the file log; HybridController and LockView also log through
     * this.
     */
    public static void logTagged(String tag, String message) {
        FileLogging.logToFile("[" + tag + "]: " + message);
    }

    public static void logMessage(String message) {
        logTagged(TAG, message);
    }

    /**
     * Does nothing below Android O, so on older versions the service is not moved to the
     * foreground here.
     */
    public final void startForegroundWithType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Context context = EvroVioProvider.INSTANCE.getContext();
            Notification notification = null;
            // The default id and a fallback notification are used when the app lock module is
            // absent or supplies no notification.
            int notifId = 9999;
            if (EvroVioCommandsKt.getAppLockModule() != null) {
                notifId = EvroVioCommandsKt.getAppLockModule().getNotifId();
                notification = EvroVioCommandsKt.getAppLockModule().getNotification();
            }
            if (notification == null) {
                //fallback notification if it is necessary
                notification = AppLockHelper.createForegroundNotification(this).build();
            }

            // Below Android 14 the type stays 0; from 14 on, special use is the base type.
            int foregroundServiceType = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
                // Camera and location types are requested only while the app or the lock screen is
                // visible. Each is added only when its permission allows it, and the camera type
                // also needs the photo setting on.
                if (isAppInForeground() || LockView.isShowing) {

                    if (AppLockManager.isInitialized() && AppLockManager.getInstance().hasCameraPermission() && AppLockManager.getInstance().isPhotoEnabled()) {
                        foregroundServiceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
                    }

                    if (LocationFetcher.INSTANCE.hasRequiredPermissions(context)) {
                        foregroundServiceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
                    }
                }
            }
            // If the system refuses the chosen types with a SecurityException, the state behind
            // the choice is logged and reported. Then startForeground is called again with special
            // use alone, and that second call is not inside a try block.
            try {
                ServiceCompat.startForeground(this, notifId, notification, foregroundServiceType);
            } catch (SecurityException e) {
                //Case when polling service fails to start with camera types it will rerun startForeground only with ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                logMessage("SecurityException caught! Failed to start PollingService with types camera and/or location. " +
                        "Going to start service only using FOREGROUND_SERVICE_TYPE_SPECIAL_USE. " +
                        "Exception: " + e.getMessage());
                SdkLogger.INSTANCE.errorWithTag(TAG, "SecurityException caught! Failed to start PollingService with types camera and/or location. " +
                        "Going to start service only using FOREGROUND_SERVICE_TYPE_SPECIAL_USE. " +
                        "Exception: " + e.getMessage());

                if (SharedUtils.getCrashReporter() != null) {
                    SharedUtils.getCrashReporter().log("isAppInForeground: " + isAppInForeground());
                    SharedUtils.getCrashReporter().log("isShowing: " + LockView.isShowing);
                    SharedUtils.getCrashReporter().log("hasCameraPermission: " + AppLockManager.getInstance().hasCameraPermission());
                    SharedUtils.getCrashReporter().log("getSnapPhotoStatus: " + AppLockManager.getInstance().isPhotoEnabled());
                    SharedUtils.getCrashReporter().log("hasLocationPermission: " + LocationFetcher.INSTANCE.hasRequiredPermissions(context));
                    SharedUtils.getCrashReporter().report(new Exception("Polling service failed to start with types camera and/or location."));
                }

                logMessage("isAppInForeground: " + isAppInForeground());
                logMessage("isShowing: " + LockView.isShowing);
                logMessage("hasCameraPermission: " + AppLockManager.getInstance().hasCameraPermission());
                logMessage("getSnapPhotoStatus: " + AppLockManager.getInstance().isPhotoEnabled());
                logMessage("hasLocationPermission: " + LocationFetcher.INSTANCE.hasRequiredPermissions(context));
                // Below Android 14 the retry reuses the first type unchanged.
                int type = foregroundServiceType;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    type = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
                }
                ServiceCompat.startForeground(this, notifId, notification, type);
            }
        }
    }


    /**
     * Finds the first running process named exactly after the package and returns true only if its
     * importance is IMPORTANCE_FOREGROUND. The loop stops at that match; a missing manager, a null
     * process list or no match gives false.
     */
    public static boolean isAppInForeground() {
        Context context = EvroVioProvider.INSTANCE.getContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager == null) {
            return false;
        }

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }

        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
                break;
            }
        }

        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Without an initialized AppLockManager the service stops at once, and no engine or
        // foreground notification is created.
        if (!AppLockManager.isInitialized()) {
            SdkLogger.INSTANCE.infoWithTag(TAG, "PollingService onCreate: AppLockManager is not initialized, stopping service");
            logMessage("PollingService onCreate: AppLockManager is not initialized, stopping service");
            stopSelf();
            return;
        }
        SdkLogger.INSTANCE.infoWithTag(TAG, "PollingService onCreate: AppLockManager is initialized, creating ApplockEngine.");
        logMessage("PollingService onCreate: AppLockManager is initialized, creating ApplockEngine.");
        this.engine = new ApplockEngine(this);
        startForegroundWithType();
    }

    @Override
    public void onDestroy() {
        SdkLogger.INSTANCE.debugWithTag(TAG, "PollingService onDestroy");
        logMessage("PollingService onDestroy");
        // The lock screen is cancelled before the engine is disposed, and the field is cleared so
        // a later start builds a new engine.
        if (engine != null) {
            engine.onCancelLockScreen();
            engine.dispose();
            engine = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!AppLockManager.isInitialized()) {
            SdkLogger.INSTANCE.infoWithTag(TAG, "PollingService onStartCommand: AppLockManager is not initialized, stopping service");
            logMessage("PollingService onStartCommand: AppLockManager is not initialized, stopping service");
            // stopSelf(startId) stops only if no newer start has arrived; START_NOT_STICKY keeps
            // the system from restarting the service for this request.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        SdkLogger.INSTANCE.infoWithTag(TAG, "PollingService onStartCommand: AppLockManager is initialized.");
        logMessage("PollingService onStartCommand: AppLockManager is initialized.");
        startForegroundWithType();
        // A null intent is passed to the engine as the action "restart".
        String action = intent == null ? "restart" : intent.getAction();

        // The engine may be missing if onCreate returned early, so it is created here on demand.
        if (engine == null) {
            this.engine = new ApplockEngine(this);
        }
        engine.handleSystemEvent(action);

        // START_REDELIVER_INTENT asks the system to restart the service and resend the last intent
        // if the process is killed.
        return START_REDELIVER_INTENT;
    }

}
