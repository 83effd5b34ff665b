/*
 * Locks the device through DevicePolicyManager and plays a looping alarm sound at the highest
 * alarm volume, using one shared instance. The policy manager and admin component come from
 * InternalSettingsManager at construction, and the volume in force before the alarm is saved there
 * so stopAlarm can restore it. resetPassword ties these together: it may set a new password, start
 * the alarm and lock the screen, and it returns a numeric result.
 */
package app.antitheft;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import androidx.annotation.NonNull;

import app.diagnostics.SdkLogger;

import java.io.IOException;

public class LockManager {
    public static LockManager INSTANCE = null;
    public DevicePolicyManager devicePolicyManager = null;
    public ComponentName adminComponent = null;

    public InternalSettingsManager settings = null;
    public AudioManager audioManager = null;
    public MediaPlayer mediaPlayer = null;
    public Context context = null;

    public LockManager(@NonNull Context context) {
        this.settings = InternalSettingsManager.INSTANCE;
        this.context = context;

        devicePolicyManager = settings.getDevicePolicyManager();
        adminComponent = settings.getComponent();
    }

    /**
     * Creates the instance lazily; the context passed on the first call is kept, and later
     * contexts are ignored.
     */
    public static LockManager getInstance(@NonNull Context context) {
        if (INSTANCE == null) {
            INSTANCE = new LockManager(context);
        }

        return INSTANCE;
    }

    /**
     * Returns 702 when there is no policy manager or admin is inactive. With a message, errors
     * from the password reset are swallowed, the alarm optionally starts, and the result is 200 if
     * locking worked or 703 if not; with a null message the device is locked and 706 is returned
     * whatever lockDevice reports.
     */
    public int resetPassword(String message, boolean startAlarm) {
        int result = 702;
        if (devicePolicyManager != null && settings.isAdminActive()) {
            if (message != null) {
                try {
                    devicePolicyManager.resetPassword(message, 0);
                } catch (SecurityException | IllegalStateException ignored) {
                }
                if (startAlarm) {
                    startAlarm();
                }
                result = lockDevice() ? 200 : 703;
            } else {
                lockDevice();
                result = 706;
            }
        }
        return result;
    }

    /**
     * Drops the maximum time to lock to 1 ms around lockNow, then puts back the previous value;
     * any exception, including one from a null devicePolicyManager, yields false.
     */
    public final boolean lockDevice() {
        try {
            long prevTime = devicePolicyManager.getMaximumTimeToLock(adminComponent);
            devicePolicyManager.setMaximumTimeToLock(adminComponent, 1L);
            devicePolicyManager.lockNow();
            devicePolicyManager.setMaximumTimeToLock(adminComponent, prevTime);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Returns true without doing anything when a player already exists, so repeated calls neither
     * restart playback nor overwrite the saved volume.
     */
    public boolean startAlarm() {
        try {
            if (audioManager == null) {
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            }
            if (audioManager == null) {
                return false;
            }
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            if (mediaPlayer == null) {
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                // The current volume is saved before it is raised so that stopAlarm can restore
                // it; with no file name set the method returns false here, before the volume is
                // changed.
                settings.saveAlarmVolume(currentVolume);
                if (settings.getFileName() == null) {
                    return false;
                }
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0);
                AssetFileDescriptor afd = null;
                try {
                    afd = context.getAssets().openFd(settings.getFileName());
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    mediaPlayer.prepare();
                    mediaPlayer.setLooping(true);
                    mediaPlayer.start();
                } catch (IllegalStateException | IOException | IllegalArgumentException e) {
                    // On failure the partly built player is released and the volume is put back,
                    // leaving the state as it was before the call.
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume, 0);
                    return false;
                } finally {
                    // The asset descriptor is closed whether or not playback started; it may be
                    // closed once setDataSource has returned.
                    if (afd != null) {
                        try {
                            afd.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        } catch (IllegalStateException | IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns true and does nothing when no alarm is playing; otherwise it stops and releases the
     * player, then restores the volume saved by startAlarm.
     */
    public boolean stopAlarm() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;

                if (audioManager == null) {
                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                }
                if (audioManager == null) {
                    return false;
                }
                int prevVolume = settings.getAlarmVolume();
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, prevVolume, 0);
            }
        } catch (IllegalStateException e) {
            SdkLogger.INSTANCE.errorWithTag("ATSDK", "ATSDK - LockManager - stopScreaming: " + e);
            return false;
        }
        return true;
    }
}
