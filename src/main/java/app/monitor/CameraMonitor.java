/*
 * Reports camera availability changes from CameraManager as LMB_DSTATE_CAMERA events, keeping the
 * last status of each camera id in shared preferences so that a repeated status is not sent again.
 * onSessionEnd creates the callback and a new handler thread, then registers the callback with a
 * handler on that thread's looper. onSessionStart unregisters the callback, drops the references
 * and quits the looper. Registration lives in onSessionEnd and teardown in onSessionStart.
 */
package app.monitor;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;

import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;
import app.context.AppContext;
import app.errors.ExceptionReporter;

import java.util.Arrays;
import java.util.HashSet;

public class CameraMonitor extends BaseFeature {
    public static CameraMonitor instance;
    public CameraManager cameraManager;
    public SharedPreferences prefs;
    public CameraAvailabilityCallback callback;
    public Looper looper;

    public CameraMonitor() {
        super(new HashSet<>(Arrays.asList(EventType.LMB_DSTATE_CAMERA)));
    }

    /**
     * Retrieves an existing instance of the class or, if none
     * exists, it creates a new one and returns it to the caller.
     * The single instances is created in a thread safe manner in case
     * the instance does not already exist
     *
     * @return the {@link CameraMonitor} singleton instance
     */
    @NonNull
    public static synchronized CameraMonitor getInstance() {
        if (instance == null) {
            instance = new CameraMonitor();
        }

        return instance;
    }

    @Override
    public void onSessionStart(AppContext context) {
        // If onSessionStart runs before any onSessionEnd, cameraManager is null and the call
        // throws. The exception is reported instead of propagated, so the references are still
        // cleared and the looper is still quit.
        try {
            //noinspection ConstantConditions
            cameraManager.unregisterAvailabilityCallback(callback);
        } catch (Exception e) {
            ExceptionReporter.getInstance().handleException(e);
        }

        cameraManager = null;
        callback = null;
        if (looper != null) {
            // Quitting the looper ends the handler thread started in onSessionEnd. Without this,
            // each registration cycle would leave another thread running.
            looper.quit();
        }
        looper = null;
    }

    @Override
    public synchronized void onSessionEnd(AppContext context) {
        prefs = context.getPreferences("LAMBADA_CAMERA_SENSOR_SHARED_PREFERENCES");
        cameraManager = context.getCameraManager();
        callback = new CameraAvailabilityCallback();

        // A new thread is started on each onSessionEnd, which is why onSessionStart must quit the
        // previous looper.
        final HandlerThread thread = new HandlerThread("LAMBADA_CAMERA_SENSOR_HANDLER_THREAD");
        thread.start();

        looper = thread.getLooper();
        final Handler handler = new Handler(looper);

        //noinspection ConstantConditions
        cameraManager.registerAvailabilityCallback(callback, handler);
    }

    public class CameraAvailabilityCallback extends CameraManager.AvailabilityCallback {
        @SuppressLint("ApplySharedPref")
        public final void reportCameraStatus(String cameraId, int status) {
            // -1 stands for no preferences or no stored value. Statuses are only 0 or 1, so an
            // unknown camera always passes the check below.
            int previousStatus = prefs != null ? prefs.getInt(cameraId, -1) : -1;
            // Example: camera id "0" is stored with 1, and onCameraUnavailable("0") arrives again.
            // Status 1 equals the stored value, so no event is sent. Without preferences, every
            // callback is dispatched.
            if (prefs != null && previousStatus == status) {
                return;
            }

            dispatchEvent(new AppSnapshot(EventType.LMB_DSTATE_CAMERA, null)
                    .putValue(EventKey.STRING_CAMERA_ID, cameraId)
                    .putValue(EventKey.INTEGER_STATUS, status)); // 0 = available; 1 = unavailable

            if (prefs != null) {
                // The status is written after the dispatch, with a synchronous commit on the
                // handler thread, so the next callback for this id reads it.
                prefs.edit().putInt(cameraId, status).commit();
            }
        }

        @Override
        public void onCameraAvailable(@NonNull String cameraId) {
            reportCameraStatus(cameraId, 0);
        }

        @Override
        public void onCameraUnavailable(@NonNull String cameraId) {
            reportCameraStatus(cameraId, 1);
        }
    }
}
