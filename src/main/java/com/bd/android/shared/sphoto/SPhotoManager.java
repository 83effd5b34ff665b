package com.bd.android.shared.sphoto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.SharedUtils;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Snap photo: a photo of whoever fails to unlock, taken with the front camera on every third
 * failed attempt. Photos are kept per screen (the app lock screen and the device lock screen,
 * i.e. anti-theft), at most maxPhotos each, announced with a local PHOTO_TAKEN broadcast and,
 * when upload is on, uploaded. One process-wide instance: {@link #init} creates it, {@link
 * #getInstance} returns it (null before init or after {@link #dispose}).
 */
public class SPhotoManager {

    public enum Screen {
        APPLOCK,
        ANTITHEFT
    }

    /** The type the photo lists are stored under (JSON through Gson). */
    public static final Type SPHOTO_ITEMS_TYPE = new TypeToken<LinkedList<SPhotoData>>() {
    }.getType();

    /** Held while a lock screen's camera surface is in use; the lock view clears it on close. */
    public static final AtomicBoolean surfaceActiveLock = new AtomicBoolean(false);

    /** setEnabled results: 2 and 3 are the errors callers map. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_HARDWARE_NOT_AVAILABLE = 2;
    public static final int RESULT_MISSING_CAMERA_PERMISSION = 3;

    private static final String TAG = "al-sphoto-SPhotoManager";
    private static final int FAILED_ATTEMPTS_PER_PHOTO = 3;
    private static final int DEFAULT_MAX_PHOTOS = 3;
    private static final String PHOTOS_DIR = "sphoto";

    private static final Object sLock = new Object();
    @SuppressLint("StaticFieldLeak")
    private static SPhotoManager sInstance = null;

    private final Context mContext;
    private final SPhotoSettingsManager mSettings;
    private final UploadTask mUploadTask;
    private final Map<Screen, Integer> mMaxPhotos = new EnumMap<>(Screen.class);

    private SPhotoManager(Context context, JSONObject connectSource) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mSettings = SPhotoSettingsManager.initialize(mContext, connectSource);
        mSettings.deleteOldSPhotoItems(getPhotosDir());
        mUploadTask = new UploadTask(mContext);
        mUploadTask.start();
        mUploadTask.initHandler();
    }

    /**
     * Creates the instance on the first call; later calls keep it. connectSource is the PDI the
     * photo uploads are sent with, that of the latest call (the first may come before sign-in).
     */
    public static void init(Context context, JSONObject connectSource) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new SPhotoManager(context, connectSource);
            }
            SPhotoSettingsManager.setSource(connectSource);
        }
    }

    /** Null until init has run, and again after dispose. */
    public static SPhotoManager getInstance() {
        synchronized (sLock) {
            return sInstance;
        }
    }

    /** Stops the upload thread and drops the instance; saved photos and settings stay. */
    public static void dispose() {
        synchronized (sLock) {
            if (sInstance != null) {
                sInstance.mUploadTask.dispose();
                sInstance.mUploadTask.quitSafely();
                sInstance = null;
            }
        }
    }

    public void setMaxPhotos(Screen screen, int maxPhotos) {
        synchronized (mMaxPhotos) {
            mMaxPhotos.put(screen, maxPhotos);
        }
    }

    private int getMaxPhotos(Screen screen) {
        synchronized (mMaxPhotos) {
            Integer max = mMaxPhotos.get(screen);
            return max != null ? max : DEFAULT_MAX_PHOTOS;
        }
    }

    /**
     * Turning the photo on needs a camera ({@link #RESULT_HARDWARE_NOT_AVAILABLE}) and the camera
     * permission ({@link #RESULT_MISSING_CAMERA_PERMISSION}); the setting is left unchanged then.
     * Turning it off always succeeds.
     */
    public int setEnabled(Screen screen, boolean enabled) {
        if (enabled) {
            if (Camera.getNumberOfCameras() <= 0) {
                return RESULT_HARDWARE_NOT_AVAILABLE;
            }
            if (!hasCameraPermission()) {
                return RESULT_MISSING_CAMERA_PERMISSION;
            }
        }
        mSettings.setSPhotoEnabled(screen, enabled);
        return RESULT_OK;
    }

    public boolean isEnabled(Screen screen) {
        return mSettings.getSPhotoEnabled(screen);
    }

    /** Turning upload on also queues the photos not uploaded yet. */
    public void setUpload(boolean upload) {
        mSettings.setSPhotoUploadEnabled(upload);
        if (upload) {
            for (Screen screen : Screen.values()) {
                for (SPhotoData photo : getSavedPhotos(screen)) {
                    if (!photo.getUploaded()) {
                        mUploadTask.postPhotoUpload(photo);
                    }
                }
            }
        }
    }

    public boolean isUploadEnabled() {
        return mSettings.getSPhotoUploadEnabled();
    }

    /** The stored photo list of the screen, oldest first. */
    public LinkedList<SPhotoData> getSavedPhotos(Screen screen) {
        return mSettings.getSPhotoItems(screen);
    }

    public List<SnapPhotoDetails> getAllSavedPhotos(Screen screen) {
        List<SnapPhotoDetails> details = new ArrayList<>();
        for (SPhotoData photo : getSavedPhotos(screen)) {
            if (photo.getFileName() == null) {
                continue;
            }
            details.add(new SnapPhotoDetails(photo.getFileName(), photo.getFile(), photo.getTime(),
                    photo.getPackageName(), photo.getAppName()));
        }
        return details;
    }

    /** Stores the photo's current fields over the saved entry with the same file name. */
    public synchronized void savePhotoMetadata(SPhotoData photoData) {
        for (Screen screen : Screen.values()) {
            LinkedList<SPhotoData> photos = getSavedPhotos(screen);
            for (int i = 0; i < photos.size(); i++) {
                String fileName = photos.get(i).getFileName();
                if (fileName != null && fileName.equals(photoData.getFileName())) {
                    photos.set(i, photoData);
                    mSettings.saveSPhotoItems(screen, photos);
                    return;
                }
            }
        }
    }

    /** Removes the photo from the screen's list and deletes its file. */
    public synchronized void deleteSavedPhoto(Screen screen, String fileName) {
        LinkedList<SPhotoData> photos = getSavedPhotos(screen);
        Iterator<SPhotoData> itr = photos.iterator();
        boolean removed = false;
        while (itr.hasNext()) {
            SPhotoData photo = itr.next();
            if (fileName != null && fileName.equals(photo.getFileName())) {
                itr.remove();
                photo.getFile().delete();
                removed = true;
            }
        }
        if (removed) {
            mSettings.saveSPhotoItems(screen, photos);
        }
    }

    /**
     * Counts a failed unlock on the container's screen (the device screen without a container);
     * every third one takes a photo.
     */
    public void onFailedAttempt(ISPhotoContainer container) {
        Screen screen = container != null ? container.getScreen() : Screen.ANTITHEFT;
        mSettings.incrementFailedAttemptsSPManager();
        if (mSettings.getUnlockFailedAttemptsSPManager() < FAILED_ATTEMPTS_PER_PHOTO) {
            return;
        }
        mSettings.resetUnlockFailedAttemptsSPManager();
        boolean taken = takePhoto(screen, null, true);
        if (container != null) {
            if (taken) {
                container.onPhotoSuccess();
            } else {
                container.onPhotoCancel();
            }
        }
    }

    /**
     * A successful unlock restarts the failed-attempt count, and the screen's photos (for app
     * lock, those of this app) no longer need their notification.
     */
    public void onPassedLockScreen(Screen screen, String packageName) {
        mSettings.resetUnlockFailedAttemptsSPManager();
        String appName = packageName != null ? SharedUtils.getAppNameFromPackage(mContext, packageName) : null;
        mSettings.updateShowNotificationSPhotoItems(screen, appName);
    }

    /**
     * Takes one photo for the screen (with the front camera when asked and present), when the
     * photo is on for it and the camera permission is granted. The photo is saved, announced and
     * queued for upload from the camera's picture callback. Returns whether a capture started.
     */
    public boolean takePhoto(final Screen screen, final String packageName, boolean frontCamera) {
        if (!isEnabled(screen) || !hasCameraPermission()) {
            return false;
        }
        final Camera camera;
        try {
            camera = openCamera(frontCamera);
        } catch (RuntimeException e) {
            BDUtils.logDebugError(TAG, "Camera open failed: " + e);
            return false;
        }
        if (camera == null) {
            BDUtils.logDebugError(TAG, "No camera to take the photo with");
            return false;
        }
        try {
            try {
                // The camera needs a preview surface to capture; nothing is shown.
                camera.setPreviewTexture(new SurfaceTexture(0));
            } catch (IOException | RuntimeException ignored) {
            }
            camera.startPreview();
            camera.takePicture(null, null, (data, cam) -> {
                camera.release();
                onPictureTaken(screen, packageName, data);
            });
        } catch (RuntimeException e) {
            BDUtils.logDebugError(TAG, "Taking the photo failed: " + e);
            camera.release();
            return false;
        }
        return true;
    }

    private Camera openCamera(boolean frontCamera) {
        int count = Camera.getNumberOfCameras();
        if (count <= 0) {
            return null;
        }
        int cameraId = 0;
        if (frontCamera) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < count; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    break;
                }
            }
        }
        return Camera.open(cameraId);
    }

    private void onPictureTaken(Screen screen, String packageName, byte[] data) {
        long time = System.currentTimeMillis();
        File dir = getPhotosDir();
        if (!dir.exists() && !dir.mkdirs()) {
            BDUtils.logDebugError(TAG, "Cannot create " + dir);
            return;
        }
        String fileName = "sphoto_" + time + ".jpg";
        File file = new File(dir, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data != null ? data : new byte[0]);
        } catch (IOException e) {
            BDUtils.logDebugError(TAG, "Saving the photo failed: " + e);
            return;
        }
        String appName = packageName != null ? SharedUtils.getAppNameFromPackage(mContext, packageName) : null;
        SPhotoData photo = new SPhotoData(fileName, time, appName, packageName, true, false,
                file.getAbsolutePath());
        addPhoto(screen, photo);
        broadcastPhotoTaken(screen, photo);
        if (isUploadEnabled()) {
            mUploadTask.postPhotoUpload(photo);
        }
    }

    /** Appends the photo and drops the oldest ones (and their files) beyond maxPhotos. */
    private synchronized void addPhoto(Screen screen, SPhotoData photo) {
        LinkedList<SPhotoData> photos = getSavedPhotos(screen);
        photos.addLast(photo);
        int max = Math.max(getMaxPhotos(screen), 1);
        while (photos.size() > max) {
            SPhotoData oldest = photos.removeFirst();
            oldest.getFile().delete();
        }
        mSettings.saveSPhotoItems(screen, photos);
    }

    private void broadcastPhotoTaken(Screen screen, SPhotoData photo) {
        String action = screen == Screen.APPLOCK
                ? "com.lantavia.applock.sdk.PHOTO_TAKEN"
                : "com.lantavia.antitheft.sdk.PHOTO_TAKEN";
        JSONObject details = new JSONObject();
        try {
            details.put("file_name", photo.getFileName());
            details.put("file", photo.getFilePath());
            details.put("time", String.valueOf(photo.getTime()));
            details.put("app_name", photo.getAppName() != null ? photo.getAppName() : "");
            details.put("package_name", photo.getPackageName() != null ? photo.getPackageName() : "");
        } catch (JSONException e) {
            BDUtils.logDebugError(TAG, "Photo details: " + e);
            return;
        }
        Intent intent = new Intent(action);
        intent.putExtra("photo_details", details.toString());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private boolean hasCameraPermission() {
        return mContext.checkCallingOrSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private File getPhotosDir() {
        return new File(mContext.getFilesDir(), PHOTOS_DIR);
    }
}
