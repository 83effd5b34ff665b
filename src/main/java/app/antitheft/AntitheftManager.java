/*
 * Coordinates the anti-theft feature as a process-wide singleton: initialize() builds the
 * instance, whose constructor sets up the photo manager, the push command handler, a background
 * settings upload, the AT command receiver and a battery receiver, and dispose() tears them down
 * again. Many getters and setters forward to InternalSettingsManager, SPhotoManager or
 * AntiTheftSettings. Static fields hold the AT receiver, the command handler and the registered
 * authorities across instances, so that registration state survives when INSTANCE is replaced.
 * Unlock callbacks keep a failed-attempt count in InternalSettingsManager and raise events through
 * EventDispatcher.
 */
package app.antitheft;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bd.android.connect.subscriptions.SubscriptionManager;
import com.bd.android.shared.BDUtils;
import com.bd.android.shared.NotInitializedException;
import com.bd.android.shared.cloudcom.BdMelnoRexResponse;
import com.bd.android.shared.sphoto.SPhotoManager;
import com.bd.android.shared.sphoto.SnapPhotoDetails;
import com.lantavia.antitheft.sdk.CloudMessageManager;
import com.lantavia.antitheft.sdk.commands.ANTITHEFT;
import com.lantavia.antitheft.sdk.commands.AntitheftPermission;
import com.lantavia.antitheft.sdk.commands.AntitheftSettings;
import com.lantavia.antitheft.sdk.commands.StateChangeReason;
import com.lantavia.antitheft.sdk.receiver.ATCommandsReceiver;
import com.lantavia.antitheft.sdk.receiver.BatteryStateReceiver;
import com.lantavia.evrovio.sdk.core.EvroVioProvider;
import com.lantavia.evrovio.sdk.core.FeaturesManager;
import com.lantavia.evrovio.sdk.core.PhotoDetails;

import app.diagnostics.SdkLogger;
import app.events.EventDispatcher;
import antitheft.location.LocationUtils;
import connect.login.PdiBuilder;
import commands.BdCommandHandler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AntitheftManager {

    /**
     * Shared instance set by initialize() and read by getInstance(); it holds a Context, hence the
     * suppressed static-leak lint warning.
     */
    @SuppressLint("StaticFieldLeak")
    public static AntitheftManager INSTANCE = null;
    public static String TAG = "AntitheftManager";
    public InternalSettingsManager settings = null;
    /**
     * Static, so it outlives any one instance; initPushClient sets it and clearPushManager nulls
     * it.
     */
    public static BdCommandHandler commandHandler = null;
    /**
     * Acts as the once-only guard in initPushClient: while it is non-null, no new handler or
     * callback is built.
     */
    public static BdCommandHandler.CommandCallback pushListener = null;
    /**
     * Non-null exactly while registered with context; registerBatteryReceiver and
     * unregisterBatteryReceiver toggle it.
     */
    public BatteryStateReceiver batteryReceiver = null;
    public Context context;
    /**
     * Non-null means a receiver is registered with LocalBroadcastManager;
     * unregisterAtCommandsReceiver resets it together with registeredAppIds. That set holds every
     * authority put in the current filter (daemon ID, requested ID, subscribed security IDs), not
     * only the app ID passed in; the synchronized wrapper guards single calls, but iteration would
     * still need external locking.
     */
    public static ATCommandsReceiver atCommandsReceiver = null;

    // Contains the set of app IDs for which the AntiTheft Commands receiver is registered.
    public static Set<String> registeredAppIds = Collections.synchronizedSet(new HashSet<>());

    /**
     * Order matters: context and settings are assigned first because initPushClient and
     * registerBatteryReceiver read those fields. The AT receiver is registered only when the
     * provider has an app ID, and the settings upload runs on its own thread, so the constructor
     * does not wait for it.
     */
    public AntitheftManager(Context context) {

        String appId = EvroVioProvider.INSTANCE.getAppId();
        this.context = context;
        this.settings = InternalSettingsManager.INSTANCE;

        initPhotoManager();
        initPushClient();

        startAsyncSetup();

        if (appId != null) {
            registerAtCommandsReceiver(appId);
        }

        registerBatteryReceiver();
    }

    /**
     * Registers {@link ATCommandsReceiver} to receive AntiTheft commands for the given app ID,
     * if it is a security app ID or the current app ID.
     */
    public static void registerAtCommandsReceiver(String appId) {
        if (appId == null) {
            return;
        }
        // Security app IDs are feature IDs prefixed with the partner ID and a dot, so partner "p"
        // with feature ID "x" gives "p.x". appId must match one of these or equal the provider's
        // own app ID, or the call returns without registering.
        String partnerId = EvroVioProvider.INSTANCE.getPartnerId();
        Set<String> securityAppIds = new HashSet<>();
        for (String securityAppId : FeaturesManager.INSTANCE.getAppIdsForFeature("security")) {
            securityAppIds.add(partnerId + "." + securityAppId);
        }
        boolean isSecurityAppId = securityAppIds.contains(appId);

        boolean isDaemonAppId = appId.equals(EvroVioProvider.INSTANCE.getAppId());
        if (!isSecurityAppId && !isDaemonAppId) {
            BDUtils.logDebugDebug(TAG, "Ignoring AT Commands receiver registration for appId: " + appId);
            return;
        }

        // Already registered.
        if (atCommandsReceiver != null && registeredAppIds.contains(appId)) {
            // The early return also fires for any ID added earlier as an authority, such as the
            // daemon ID, because registeredAppIds holds the whole authority set.
            BDUtils.logDebugDebug(TAG, "AT Commands receiver already registered for appId: " + appId);
            return;
        }

        // Must make sure receiver is unregistered before register for new appId.
        unregisterAtCommandsReceiver();

        // The unregister call just above sets atCommandsReceiver to null and clears
        // registeredAppIds, so the block below always builds a fresh receiver whose filter covers
        // the new authority set instead of adding to the old one.
        Set<String> authorities = collectAuthorities(appId, securityAppIds);
        if (atCommandsReceiver == null) {
            atCommandsReceiver = new ATCommandsReceiver();
            // Matching intents need this action, the bdpush scheme and one of the listed
            // authorities as host; a null port in addDataAuthority accepts any port.
            IntentFilter atFilter = new IntentFilter("com.lantavia.fcm.intent.RECEIVE");
            atFilter.addDataScheme("bdpush");

            for (String authority : authorities) {
                BDUtils.logDebugDebug(TAG, "Added authority: `" + authority + "` for AT Commands receiver");
                atFilter.addDataAuthority(authority, null);
            }

            // Only after the list of authorities is built, add it.
            registeredAppIds.addAll(authorities);

            // Registered through LocalBroadcastManager with the provider's context.
            // unregisterAtCommandsReceiver uses the same registry and context.
            LocalBroadcastManager.getInstance(EvroVioProvider.INSTANCE.getContext())
                    .registerReceiver(atCommandsReceiver, atFilter);
        }
    }

    /**
     * Unregisters the AT Commands receiver, if one is registered.
     */
    public static void unregisterAtCommandsReceiver() {
        // No-op when nothing is registered; otherwise the receiver reference and the authority set
        // are cleared together, so the early-return check in registerAtCommandsReceiver sees no
        // stale IDs.
        Context context = EvroVioProvider.INSTANCE.getContext();
        if (atCommandsReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(atCommandsReceiver);
            atCommandsReceiver = null;
            registeredAppIds.clear();
        }
    }

    /**
     * Gathers all authorities needed to obtain all AT Commands: the current app ID, the given
     * app ID and the subscribed product IDs that are security app IDs.
     */
    public static Set<String> collectAuthorities(String appId, Set<String> securityAppIds) {
        // Duplicates collapse because the result is a Set, so if appId equals the daemon ID it
        // appears once. Example: daemon "d", appId "p.x", subscriptions ["p.x", "other"] and
        // securityAppIds {"p.x"} give {"d", "p.x"}.
        Set<String> authorities = new HashSet<>();
        String daemonId = EvroVioProvider.INSTANCE.getAppId();
        if (daemonId != null) {
            authorities.add(daemonId);
        }

        authorities.add(appId);

        // Add the subscribed product IDs that are security app IDs
        if (SubscriptionManager.isInitialized()) {
            // Subscriptions are skipped when SubscriptionManager is not initialized, which leaves
            // only the daemon ID and the given ID.
            for (String pid : SubscriptionManager.getInstance().getAllProductIds()) {
                if (securityAppIds.contains(pid)) {
                    authorities.add(pid);
                }
            }
        }

        return authorities;
    }

    /**
     * Clears the command handler, unregisters both receivers, then calls shutdown; it does nothing
     * when no instance exists. With delete false, INSTANCE is kept, and initialize() will reuse it
     * because its settings field stays set.
     */
    public static void dispose(boolean delete) {
        SdkLogger.INSTANCE.debugWithTag("EVENTBUS", "Antitheft Manager received dispose event");
        if (INSTANCE != null) {
            INSTANCE.clearPushManager();
            INSTANCE.unregisterBatteryReceiver();
            unregisterAtCommandsReceiver();
            INSTANCE.shutdown();
            if (delete) {
                INSTANCE = null;
            }
        }
    }

    /**
     * Callback passed to addListener and removeListener, which keep it in InternalSettingsManager;
     * it is given a StateChangeReason.
     */
    public interface StateListener {
        void onStateChanged(StateChangeReason reason);
    }

    /**
     * Throws NotInitializedException instead of creating an instance, so callers such as receivers
     * that run before initialize() fail at once.
     */
    public static AntitheftManager getInstance() {
        if (INSTANCE == null) {
            throw new NotInitializedException("AntiTheftSDK was called in a receiver while "
                                                      + "AntiTheftManager hasn't been yet initialized.");
        }

        return INSTANCE;
    }

    /**
     * Uses the provider's context and app ID; without an app ID the photo manager is not
     * initialized, and the SPhotoManager.getInstance() calls elsewhere in this class rely on that
     * init.
     */
    public static void initPhotoManager() {
        EvroVioProvider core = EvroVioProvider.INSTANCE;
        Context context = core.getContext();
        String appId = core.getAppId();

        if (appId != null) {
            SPhotoManager.init(context, PdiBuilder.getPdi(appId));
            SPhotoManager.getInstance().setMaxPhotos(SPhotoManager.Screen.ANTITHEFT, AntitheftSettings.getMaxPhotos());
        }
    }

    /**
     * Creates a new instance when none exists or when the existing one has no settings. Either way
     * the sound file is set on every call, falling back to beep.mp3 when AntitheftSettings has no
     * sound configured.
     */
    public static AntitheftManager initialize() {
        Context context = EvroVioProvider.INSTANCE.getContext();
        if (INSTANCE == null || INSTANCE.settings == null) {
            INSTANCE = new AntitheftManager(context);
        }

        if (AntitheftSettings.getSound() != null) {
            getInstance().setSoundFile(AntitheftSettings.getSound());
        } else {
            getInstance().setSoundFile("beep.mp3");
        }

        return INSTANCE;
    }

    public static boolean isInitialized() {
        return INSTANCE != null;
    }

    /**
     * Guarded by the static pushListener, so only the first instance builds the handler. The
     * handler is created even when senderId or appId is null, but it is registered only when both
     * are present.
     */
    public void initPushClient() {
        if (pushListener == null) {
            EvroVioProvider core = EvroVioProvider.INSTANCE;

            String senderId = core.getSenderId();
            String appId = core.getAppId();

            commandHandler = new BdCommandHandler(context);

            pushListener = new BdCommandHandler.CommandCallback() {
                @Override
                public void onPushIdReceived(String pushId) {
                    // Only non-null push IDs are saved; clearSettings is the path that writes
                    // null.
                    if (pushId != null) {
                        settings.savePushId(pushId);
                    }
                }

                @Override
                public void onCloudResponse(BdMelnoRexResponse response) {

                }
            };

            if (senderId != null && appId != null) {
                commandHandler.registerHandler(senderId, appId, pushListener);
            }
        }
    }

    /**
     * The thread is neither kept nor joined, so anything thrown inside runSetup surfaces only on
     * that thread.
     */
    public void startAsyncSetup() {
        new Thread(this::runSetup).start();
    }

    public final void runSetup() {
        AntiTheftSettings.sendSettings(context);
    }

    public void addListener(StateListener listener) {
        settings.addListener(listener);
    }

    public void removeListener(StateListener listener) {
        settings.removeListener(listener);
    }

    /**
     * Answers with the locate flag from AntiTheftSettings; no device check is made.
     */
    public boolean isCompatible() {
        return AntiTheftSettings.isLocateEnabled();
    }

    /**
     * Clears stored settings after disabling device admin, clears alarm state through resetAlarm,
     * cancels delayed cloud actions and disposes the photo manager.
     */
    public void shutdown() {
        clearSettings();
        resetAlarm();
        CloudMessageManager.cancelDelayedActions(context);
        SPhotoManager.dispose();
    }

    /**
     * Returns early when settings is null. Device admin is disabled before the stored values are
     * wiped, and then the push ID is reset to null.
     */
    public void clearSettings() {
        if (settings == null) {
            return;
        }
        resetSettings();
        settings.clearAllSettings();
        settings.savePushId(null);
        SdkLogger.INSTANCE.debugWithTag("AntiTheftManager", "Settings cleared!");
    }

    public void resetAlarm() {
        settings.clearSettings();
    }

    public void deleteSavedPhoto2(String filename) {
        SPhotoManager.getInstance().deleteSavedPhoto(SPhotoManager.Screen.ANTITHEFT, filename);
    }

    public void resetSettings() {
        settings.disableDeviceAdmin();
    }

    public void setLocateEnabled(boolean enable) {
        settings.saveLocateEnabled(enable);
    }

    public void setLockEnabled(boolean enable) {
        settings.saveLockEnabled(enable);
    }

    public void setWipeEnabled(boolean enable) {
        settings.saveWipeEnabled(enable);
    }

    public void setSoundFile(String filename) {
        settings.setFileName(filename);
    }

    public void attachActivity(Activity activity) {
        settings.requestDeviceAdmin(activity);
    }

    /**
     * Only commandHandler is cleared; pushListener keeps its value, and that is the field
     * initPushClient checks.
     */
    public void clearPushManager() {
        if (commandHandler != null) {
            commandHandler = null;
        }
    }

    public int setPhotoEnabled(boolean enable) {
        return SPhotoManager.getInstance().setEnabled(SPhotoManager.Screen.ANTITHEFT, enable);
    }

    public void setPhotoUpload(Boolean upload) {
        SPhotoManager.getInstance().setUpload(upload);
    }

    /**
     * Copies each SnapPhotoDetails into a PhotoDetails in the same order; an empty store gives an
     * empty list.
     */
    public List<PhotoDetails> getSavedPhotos() {
        List<SnapPhotoDetails> list = SPhotoManager.getInstance().getAllSavedPhotos(SPhotoManager.Screen.ANTITHEFT);
        List<PhotoDetails> photoList = new ArrayList<>();
        for (SnapPhotoDetails p : list) {
            PhotoDetails photo = new PhotoDetails(p.getFileName(), p.getFileObject(), p.getTimestamp(), p.getPackageName(), p.getAppName());
            photoList.add(photo);
        }
        return photoList;
    }

    public boolean isPhotoEnabled() {
        return SPhotoManager.getInstance().isEnabled(SPhotoManager.Screen.ANTITHEFT);
    }

    public boolean isPhotoUploadEnabled() {
        return SPhotoManager.getInstance().isUploadEnabled();
    }

    /**
     * Answers with the device location setting reported by LocationUtils.
     */
    public boolean isCloudEnabled() {
        return LocationUtils.INSTANCE.isLocationEnabled();
    }

    /**
     * Returns true when AntiTheftSettings reports missing permissions for this context.
     */
    @Deprecated(forRemoval = true, since = "2.1.81")
    public boolean isDeviceRegistered() {
        return AntiTheftSettings.hasMissingPermissions(context);
    }

    /**
     * Returns the lock flag from AntiTheftSettings.
     */
    public boolean isDeviceBlocked() {
        return AntiTheftSettings.isLockEnabled();
    }

    /**
     * Returns the wipe flag from AntiTheftSettings.
     */
    public boolean isRegistered() {
        return AntiTheftSettings.isWipeEnabled();
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver also gets the last battery
     * state right away. The null check keeps the registration to one per instance, and
     * unregisterBatteryReceiver must use the same context field.
     */
    public void registerBatteryReceiver() {
        if (batteryReceiver == null) {
            batteryReceiver = new BatteryStateReceiver();
            context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    public void unregisterBatteryReceiver() {
        if (batteryReceiver != null) {
            context.unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
    }


    /**
     * failedAttempts is the stored count plus one, which matches the value after
     * incrementFailedUnlockAttempts. Example: a stored 2 gives 3, and if the anti-theft photo
     * screen is enabled the method returns before dispatching, so that third failure raises no
     * EVT_DEVICE_UNLOCK_FAILED event; every other count dispatches.
     */
    public void onFailedUnlock() {
        SPhotoManager spm = SPhotoManager.getInstance();
        boolean photoEnabled = spm.isEnabled(SPhotoManager.Screen.ANTITHEFT);
        if (photoEnabled) {
            spm.onFailedAttempt(null);
        }
        InternalSettingsManager isManager = InternalSettingsManager.INSTANCE;
        int failedAttempts = isManager.getFailedUnlockAttempts() + 1;
        isManager.incrementFailedUnlockAttempts();
        if (failedAttempts == 3) {
            if (spm.isEnabled(SPhotoManager.Screen.ANTITHEFT)) {
                return;
            }
        }
        EventDispatcher.INSTANCE.dispatch(
                new ANTITHEFT.EVT_DEVICE_UNLOCK_FAILED(failedAttempts, null));
    }

    /**
     * Hands the passed lock screen to the photo manager when photos are on, then resets the
     * failed-attempt count so the next failure counts from one.
     */
    public void onUnlocked() {
        SPhotoManager spm = SPhotoManager.getInstance();
        boolean photoEnabled = spm.isEnabled(SPhotoManager.Screen.ANTITHEFT);
        if (photoEnabled) {
            spm.onPassedLockScreen(SPhotoManager.Screen.ANTITHEFT, null);
        }
        InternalSettingsManager.INSTANCE.resetFailedUnlockAttempts();
    }

    @Deprecated(since = "2.1.81", forRemoval = true)
    public List<String> getDeviceAccounts() {
        return AntiTheftSettings.getMissingPermissions(context);
    }

    /**
     * Lists only what is still missing. Example: fine denied and coarse granted gives
     * [LOCATION_FINE], and both denied gives LOCATION_FINE, LOCATION_COARSE and
     * LOCATION_FOREGROUND. Background location is checked only on API 29 (Q) and later, where that
     * permission exists; camera and device admin are checked after it.
     */
    public List<AntitheftPermission> getRequiredPermissions() {
        List<AntitheftPermission> permissions = new ArrayList<>();

        boolean locPermAllowed = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseLocPermAllowed = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (!locPermAllowed) {
            permissions.add(AntitheftPermission.LOCATION_FINE);
        }
        if (!coarseLocPermAllowed) {
            permissions.add(AntitheftPermission.LOCATION_COARSE);
        }

        if (!locPermAllowed && !coarseLocPermAllowed) {
            permissions.add(AntitheftPermission.LOCATION_FOREGROUND);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean bgPermission = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!bgPermission) {
                permissions.add(AntitheftPermission.LOCATION_BACKGROUND);
            }
        }

        boolean photoPermission = context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (!photoPermission) {
            permissions.add(AntitheftPermission.CAMERA);
        }
        if (!settings.isAdminActive()) {
            permissions.add(AntitheftPermission.DEVICE_ADMIN);
        }
        return permissions;
    }

    public boolean isAdminActive() {
        return settings.isAdminActive();
    }

    /**
     * Returns false when the keyguard service is unavailable; otherwise reports whether a secure
     * lock screen is set.
     */
    public boolean isDeviceSecure() {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguard == null) {
            return false;
        }
        return keyguard.isDeviceSecure();
    }
}
