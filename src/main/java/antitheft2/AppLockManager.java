/*
 * Central entry point for app locking: it creates the singleton, registers a Wi-Fi scan receiver,
 * sets up the photo manager and home-key watcher, and forwards most settings reads and writes to
 * TrustedDeviceStore, AppList, SPhotoManager or AppLockApiKt. updateServices is the single switch
 * for background work: the polling worker and home-key watch run only when the app-lock state
 * setting is on, locking is ready and at least one app is locked, and otherwise both are stopped.
 * init builds this object before AppList because AppList's setup calls back into getInstance. As a
 * config listener, update restarts polling when apps are locked, and dispose tears everything
 * down, clearing the singleton only when asked to kill the main process.
 */
package antitheft2;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.work.Data;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.NotInitializedException;
import com.bd.android.shared.SharedUtils;
import com.bd.android.shared.WorkManagerUtilsKt;
import com.bd.android.shared.accessibility.BdAccessibilityService;
import com.bd.android.shared.config.IConfigListener;
import com.bd.android.shared.location.LocationCallback;
import com.bd.android.shared.sphoto.SPhotoManager;
import com.lantavia.applock.sdk.commands.AppDetails;
import com.lantavia.applock.sdk.commands.AppLockError;
import com.lantavia.applock.sdk.commands.AppLockModule;
import com.lantavia.applock.sdk.commands.AppLockPermission;
import com.lantavia.applock.sdk.commands.BluetoothDevice;
import com.lantavia.applock.sdk.commands.EvroVioCommandsKt;
import com.lantavia.applock.sdk.commands.LockMode;
import com.lantavia.applock.sdk.commands.TrustedWifi;
import com.lantavia.applock.sdk.commands.WiFiBand;
import com.lantavia.applock.sdk.internal.PackageChanges;
import com.lantavia.applock.sdk.internal.PhotoTakenReceiver;
import com.lantavia.applock.sdk.internal.PollingService;
import com.lantavia.applock.sdk.internal.PollingStartingWorker;
import com.lantavia.evrovio.sdk.core.EvroVioProvider;
import com.lantavia.evrovio.sdk.core.EvroVioResponse;
import com.lantavia.evrovio.sdk.core.EvroVioSettings;
import com.lantavia.evrovio.sdk.core.PhotoDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

import androidx.work.OutOfQuotaPolicy;
import androidx.work.OneTimeWorkRequest;

import app.ui2.ExitCallback;
import app.ui2.HomeKeyWatcher;
import app.network2.LocationFetcher;
import app.network2.TrustedWifiUtils;
import connect.login.PdiBuilder;
import time.Clock;

public class AppLockManager implements IConfigListener {
    @SuppressLint("StaticFieldLeak")
    public static AppLockManager instance;
    public Context context;
    public HomeKeyWatcher configManager;
    public WifiManager wifiManager;
    public BroadcastReceiver scanReceiver;
    private boolean lockRequired = true;

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Given to the home-key watcher so an exit from the locked app marks the lock screen as no
     * longer showing.
     */
    public ExitCallback exitCallback = () -> AppLockHelper.setShowing(false, "onExitApp");

    public AppLockManager(@NonNull Context context) {
        this.context = context;
        // The photo manager is prepared and the scan receiver registered before the home-key
        // watcher is created.
        initPhotoManager();
        registerScanReceiver();
        configManager = new HomeKeyWatcher(context);
        configManager.setListener(exitCallback);
    }

    /**
     * Sets up the photo manager only when the provider has both an app id and a context; the
     * maximum photo count is applied only when the app-lock module is available.
     */
    public static void initPhotoManager() {
        EvroVioProvider evroVioProvider = EvroVioProvider.INSTANCE;
        String appId = evroVioProvider.getAppId();
        Context ctx = evroVioProvider.getContext();
        if (appId != null && ctx != null) {
            SPhotoManager.init(ctx, PdiBuilder.getPdi(appId));
            AppLockModule applock = EvroVioCommandsKt.getAppLockModule();
            if(applock != null) {
                SPhotoManager.getInstance().setMaxPhotos(SPhotoManager.Screen.APPLOCK, applock.getMaxPhotos());
            }
        }
    }

    /**
     * Not synchronized; repeated calls reuse the instance but still run updateServices, so calling
     * init again re-evaluates polling.
     */
    public static AppLockManager init(@NonNull Context context) {
        if (instance == null) {
            instance = new AppLockManager(context);
            // Must follow the constructor, because AppList.init calls setLocked, which calls
            // getInstance on this class.
            AppList.init(context);
        }
        instance.updateServices("restart");
        return instance;
    }

    public static AppLockManager getInstance() {
        if (instance == null) {
            throw new NotInitializedException("AppLockSDK was called in a receiver while " +
                    "AppLockManager hasn't been yet initialized.");
        }
        return instance;
    }

    public boolean isBiometricsSet() {
        return TrustedDeviceStore.getInstance().isFingerprintEnabled();
    }

    public EvroVioResponse<Boolean, AppLockError.BiometricsError> isBiometricsEnabled() {
        return AppLockApiKt.isBiometricsEnabled(instance);
    }

    public boolean isRandomKeyboardEnabled() {
        return TrustedDeviceStore.getInstance().isRandomKeysEnabled();
    }

    public boolean isTrustedDeviceSupported() {
        return AppLockApiKt.hasBluetoothSupport();
    }

    public boolean hasBluetoothPermission() {
        // From API 31 Bluetooth access needs the runtime BLUETOOTH_CONNECT permission; earlier
        // releases use BLUETOOTH.
        String permission = Build.VERSION.SDK_INT >= 31 ? "android.permission.BLUETOOTH_CONNECT" : "android.permission.BLUETOOTH";
        // 0 is PackageManager.PERMISSION_GRANTED.
        return androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == 0;
    }

    public boolean hasCameraPermission() {
        // Checks against the provider's context rather than the context field.
        return androidx.core.content.ContextCompat.checkSelfPermission(EvroVioProvider.INSTANCE.getContext(), "android.permission.CAMERA") == 0;
    }

    /**
     * @return true if usage access is not required or has been granted
     */
    public boolean canSkipUsageAccess() {
        // True when AppLockHelper.isUsageStatsAllowed reports false or the usage stats permission
        // is held; getMissingPermissions reports USAGE_ACCESS only when both fail.
        return !isUsageAccessGranted() || hasUsageStatsPermission();
    }

    /**
     * Listens for WiFi scan results so scanned networks can be added to the trusted list.
     */
    public final void registerScanReceiver() {
        // Uses the application context for the WifiManager service.
        wifiManager = (WifiManager) context.getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Every SCAN_RESULTS broadcast runs the trusted-Wi-Fi check over the latest scan.
                onScanResults(AppLockManager.this);
            }
        };

        // Stays registered for the life of the instance and is unregistered only by dispose(true).
        context.registerReceiver(scanReceiver, new IntentFilter("android.net.wifi.SCAN_RESULTS"));
    }

    public static void onScanResults(AppLockManager appLockManager) {
        appLockManager.addTrustedWifiFromScan();
    }

    @SuppressLint("MissingPermission")
    public final void addTrustedWifiFromScan() {
        final LocationFetcher fetcher = LocationFetcher.INSTANCE;
        if (!fetcher.lacksPermissions(context)) {
            List<ScanResult> scanResults = wifiManager.getScanResults();
            for (ScanResult scanResult : scanResults) {
                final String ssid = scanResult.SSID;
                final String bssid = scanResult.BSSID;
                if (!ssid.isEmpty() && !ssid.equals("<unknown ssid>")) {
                    if (TrustedWifiUtils.INSTANCE.shouldTrust(ssid, bssid)) {
                        BDUtils.logDebugDebug("AppLockManager", "Adding scanned wifi to trusted: " +
                                ssid + ' ' + bssid);
                        // Entries from a scan get an unspecified band, the scanned frequency and
                        // no location yet; addTrustedWifi fills the location later.
                        TrustedWifi trustedWifi = new TrustedWifi(
                                ssid,
                                bssid,
                                WiFiBand.UNSPECIFIED,
                                scanResult.frequency,
                                null, null, 0L);
                        addTrustedWifi(trustedWifi);
                    }
                }
            }
        }
    }

    public final boolean isAccessibilityOn() {
        return BdAccessibilityService.isAccessibilitySettingsOn(context);
    }
    /**
     * @return true if appLock has any apps locked
     */
    public boolean hasLockedApps() {
        return AppList.getInstance().hasLockedApps();
    }

    public boolean isBluetoothEnabled() {
        // Devices without Bluetooth have no manager or adapter, and then the result is false.
        BluetoothManager bluetoothManager =
            (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null && bluetoothManager.getAdapter() != null) {
            return bluetoothManager.getAdapter().isEnabled();
        }
        return false;
    }

    /**
     * @return true if all needed permissions have been granted
     */
    public boolean isLockingReady() {
        // All four must hold: usage access passes, no fallback unlock is needed, overlays are
        // allowed and an application PIN is saved.
        return canSkipUsageAccess() && !isFallbackUnlockNeeded() && canDrawOverlays() && SharedUtils.isApplicationPINSaved();
    }


    public EvroVioResponse<Boolean, AppLockError.SmartUnlockError> getSmartUnlockStatus() {
        return AppLockApiKt.isCurrentWifiTrusted();
    }

    /**
     * @param context context of the app
     * @return true if app is not restricted by the power saver, or false otherwise
     */
    public boolean isBatteryOptimizationIgnored(Context context) {
        return AppLockApiKt.isIgnoringBatteryOptimizations2(context);
    }

    public boolean canDrawOverlays() {
        return Settings.canDrawOverlays(context);
    }

    public final boolean isUsageAccessGranted() {
        return AppLockHelper.isUsageStatsAllowed();
    }

    public final boolean isDeviceSecure() {
        return AppLockHelper.isFeatureDisabled();
    }

    public boolean isFallbackUnlockNeeded() {
        // True when isDeviceSecure holds and the accessibility service is off, which also makes
        // isLockingReady false.
        return isDeviceSecure() && !isAccessibilityOn();
    }

    public boolean hasApplicationPin() {
        return SharedUtils.isApplicationPINSaved();
    }

    public boolean isTrustedWifi(WifiInfo wifiInfo) {
        return TrustedDeviceStore.getInstance().isTrustedWifi(wifiInfo);
    }

    public void lockApp(String packageName) {
        AppList.getInstance().setLocked(packageName, true);
    }

    /**
     * @param actionId action passed to the polling worker
     */
    public void updateServices(String actionId) {
        boolean enableSdkCommands = EvroVioSettings.INSTANCE.getAppLockState();
        // For example, with the state setting on, every permission in place and one locked app,
        // polling starts; unlocking that app makes hasLockedApps false and the next call stops it.
        boolean enablePolling = enableSdkCommands && isLockingReady() && AppList.getInstance().hasLockedApps();

        if (enablePolling) {
            startPollingWorker(actionId);
            // The home-key watcher is started and stopped in step with polling.
            configManager.startWatch2();
        } else {
            stopPollingService();
            configManager.stopWatch2();
        }
    }

    public final void clearTrustedData() {
        TrustedDeviceStore.getInstance().clearPrefs();
        // Needs AppList to be initialized, since unlockAll runs on its shared instance.
        AppList.getInstance().unlockAll();
    }

    public void restartMonitoring() {
        // Registers the same receivers that stopMonitoring unregisters, then re-evaluates polling.
        PackageChanges.INSTANCE.register(context);
        PhotoTakenReceiver.INSTANCE.register(context);
        updateServices("restart");
    }

    public EvroVioResponse<Unit, AppLockError.SmartUnlockError> removeSmartUnlock() {
        return AppLockApiKt.saveCurrentWifiLocation();
    }

    public void removeTrustedDevice(BluetoothDevice device) {
        AppLockApiKt.untrustBluetoothDevice(device);
    }

    public EvroVioResponse<Unit, AppLockError.SmartUnlockError> setupSmartUnlock() {
        return AppLockApiKt.trustCurrentWifi();
    }

    public void removeTrustedWifi(String ssid, String bssid) {
        TrustedDeviceStore.getInstance().removeTrustedWifi(ssid, bssid);
    }

    public void addTrustedDevice(BluetoothDevice device) {
        AppLockApiKt.trustBluetoothDevice(device);
    }

    public void requestBatteryOptimization(Context context) {
        AppLockApiKt.requestBatteryOptimizationExemption(context);
    }

    @SuppressLint("MissingPermission")
    public void addTrustedWifi(final TrustedWifi wifi) {
        LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocationError(@NonNull String error) {
                BDUtils.logDebugDebug("AppLockManager", "Error obtaining location: " + error +
                        " can not update location for trusted wifi");
            }

            @Override
            public void onLocationResult(Location currentLocation) {
                if (currentLocation == null) {
                    BDUtils.logDebugDebug("AppLockManager", "Location is null, can not update location" +
                            " for trusted wifi");
                    return;
                }
                BDUtils.logDebugDebug("AppLockManager", "Location obtained: " + currentLocation +
                        " updating location for trusted wifi");
                TrustedDeviceStore.getInstance().updateTrustedWifiLocation(wifi, currentLocation);
            }

        };

        final TrustedDeviceStore trustedDeviceStore = TrustedDeviceStore.getInstance();
        trustedDeviceStore.addTrustedWifi(wifi);
        // On a location error or a null location the saved entry keeps no location.
        LocationFetcher.INSTANCE.fetchLocation(context, 3, callback);
    }



    public void setAutoLockEnabled(boolean enabled) {
        // Enabling stamps the current time as the last unlock time and disabling resets it to 0;
        // both values live in the TrustedDeviceStore fields that isAutoLockEnabled and
        // getLastUnlockTime read.
        TrustedDeviceStore.getInstance().setBiometricsLockoutError(enabled);
        if (enabled) {
            setLastUnlockTime(Clock.now());
        } else {
            setLastUnlockTime(0);
        }
    }

    public void setLastUnlockTime(long timestamp) {
        TrustedDeviceStore.getInstance().setBiometricsLockoutErrorTimestamp(timestamp);
    }

    public void setSmartLockEnabled(boolean enabled) {
        TrustedDeviceStore.getInstance().setBiometricsLockoutPermanentError(enabled);
    }

    public boolean isSmartLockEnabled() {
        return TrustedDeviceStore.getInstance().isBiometricsLockoutPermanentError();
    }

    public boolean isAutoLockEnabled() {
        return TrustedDeviceStore.getInstance().isBiometricsLockoutError();
    }

    /**
     * Set to false when biometrics may remove the lock (BiometricsPrompt.disableLockIfSafe); kept in
     * memory only.
     */
    public void setLockRequired(boolean required) {
        lockRequired = required;
    }

    /**
     * The lock screen shows its info message while biometrics are temporarily locked out.
     */
    public boolean shouldShowInfoMessage() {
        return isAutoLockEnabled();
    }

    public EvroVioResponse<Unit, AppLockError.SnapPhotoError> deletePhoto(String fileName) {
        return AppLockApiKt.deleteSnapPhoto(fileName);

    }

    public void setLockMode(LockMode mode) {
        TrustedDeviceStore.getInstance().setLockMode(mode);
    }

    public void dispose(boolean killMainProcess){
        // Teardown order: trusted data and all locks are cleared, logout actions run, monitoring
        // stops, then the device store and photo manager are released.
        BDUtils.logToFirebase("AppLockManager dispose. stopping polling services");
        clearTrustedData();
        SharedUtils.performActionsAfterLogout(instance.context);
        stopMonitoring();
        TrustedDeviceStore.getInstance().release();
        SPhotoManager.dispose();
        // Only when killing the main process is the scan receiver unregistered and the singleton
        // cleared, so a later init builds a fresh instance.
        if (killMainProcess) {
            context.unregisterReceiver(scanReceiver);
            instance = null;
        }
    }

    public EvroVioResponse<Unit, AppLockError.PINError> changePin(String pin) {
        return AppLockApiKt.setPin(pin);
    }

    public Set<AppDetails> getAllApps() {
        return AppList.getInstance().getAppDetails();
    }

    public void setSmartBluetoothEnabled(boolean b) {
        TrustedDeviceStore.getInstance().setSmartBluetoothStatus(b);
    }

    public EvroVioResponse<List<PhotoDetails>, AppLockError.SnapPhotoError> getPhotos() {
        return AppLockApiKt.getSnapPhotos();
    }

    public void setSmartWifiEnabled(boolean b) {
        TrustedDeviceStore.getInstance().setSmartWifiStatus(b);
    }

    public AppList getAppList() {
        return AppList.getInstance();
    }

    public EvroVioResponse<Unit, AppLockError.SnapPhotoError> setPhotoCapture(Boolean b) {
        return AppLockApiKt.setSnapPhotoEnabled(b);
    }

    public boolean isBiometricsLockoutError() {
        return TrustedDeviceStore.getInstance().isBiometricsLockoutError();
    }

    public void setPhotoUpload(Boolean b) {
        SPhotoManager.getInstance().setUpload(b);
    }

    public long getLastUnlockTime() {
        return TrustedDeviceStore.getInstance().getBiometricsLockoutErrorTimestamp();
    }

    public void setBiometricsEnabled(boolean b) {
        TrustedDeviceStore.getInstance().setUseFingerprint(b);
    }

    public boolean isBiometricsLockoutPermanentError() {
        return TrustedDeviceStore.getInstance().isBiometricsLockoutPermanentError();
    }

    public EvroVioResponse<Unit, AppLockError.BiometricsError> setUseBiometrics(Boolean value) {
        return AppLockApiKt.setBiometricsEnabled(instance, value);
    }

    public List<BluetoothDevice> getBluetoothDevices() {
        return AppLockApiKt.getTrustedBluetoothDevices();
    }

    public void setRandomKeyboardEnabled(boolean b) {
        TrustedDeviceStore.getInstance().setUseRandomKeys(b);
    }

    public EvroVioResponse<String, AppLockError.SmartUnlockError> getCurrentWifiSsid() {
        return AppLockApiKt.getCurrentSsid();
    }

    public final void startPollingWorker(String actionId){
        // Does nothing without a context; the action string reaches the worker under the key
        // "intent_action_field".
        if(context != null) {
            Data workerData = new Data.Builder()
                    .putString("intent_action_field", actionId)
                    .build();
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PollingStartingWorker.class)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .setInputData(workerData)
                    .build();

            WorkManagerUtilsKt.getSafeWMInstance(context).enqueue(request);
        }
    }
    public void startWifiScan() {
        wifiManager.startScan();
    }

    public LockMode getLockMode() {
        // Enum.valueOf throws IllegalArgumentException when the stored string is not a LockMode
        // constant name.
        return LockMode.valueOf(TrustedDeviceStore.getInstance().getLockMode());
    }

    public final void stopPollingService() {
        if (context != null) {
            // Stops the polling service directly, without going through WorkManager.
            context.stopService(new Intent(context, PollingService.class));
        }
    }

    /**
     * Returns an empty list when nothing is missing; entries are added in a fixed order, and
     * LOCATION and LOCATION_FOREGROUND come from separate checks, so both can appear together.
     */
    public List<AppLockPermission> getMissingPermissions() {
        List<AppLockPermission> missingPermissions = new ArrayList<>();
        final boolean canSkipUsageAccess = canSkipUsageAccess();
        if (!canSkipUsageAccess) {
            missingPermissions.add(AppLockPermission.USAGE_ACCESS);
        }

        int sdkInt = Build.VERSION.SDK_INT;
        if (!canDrawOverlays()) {
            missingPermissions.add(AppLockPermission.DRAW_OVER_OTHER_APPS);
        }

        final LocationFetcher locationFetcher = LocationFetcher.INSTANCE;
        if (locationFetcher.lacksPermissions(context)) {
            missingPermissions.add(AppLockPermission.LOCATION);
        }
        if (!locationFetcher.hasLocationPermissions(context)) {
            missingPermissions.add(AppLockPermission.LOCATION_FOREGROUND);
        }
        // Background location is a separate permission from API 29, so it is checked only there.
        if (sdkInt >= 29) {
            if (!locationFetcher.hasBackgroundLocationPermission(context)) {
                missingPermissions.add(AppLockPermission.LOCATION_BACKGROUND);
            }
        }

        if (!hasCameraPermission()) {
            missingPermissions.add(AppLockPermission.CAMERA);
        }
        // Bluetooth permission is reported only on devices where trusted Bluetooth devices are
        // supported.
        if (isTrustedDeviceSupported() && !hasBluetoothPermission()) {
            missingPermissions.add(AppLockPermission.BLUETOOTH);
        }

        if (context != null && !isBatteryOptimizationIgnored(context)) {
            missingPermissions.add(AppLockPermission.IGNORE_BATTERY_OPTIMIZATIONS);
        }
        return missingPermissions;
    }

    public void unlockApp(String packageName) {
        AppList.getInstance().setLocked(packageName, false);

    }

    public boolean isSmartBluetoothEnabled() {
        return TrustedDeviceStore.getInstance().isSmartBluetoothEnabled();
    }

    public void stopMonitoring() {
        PackageChanges.INSTANCE.unregister(context);
        PhotoTakenReceiver.INSTANCE.unregister(context);
        stopPollingService();
    }

    @Override
    public void update() {
        AppList appList = getAppList();
        if(appList.hasLockedApps()) {
            startPollingWorker("update_state_processor");
        }
    }

    public boolean isSmartWifiEnabled() {
        return TrustedDeviceStore.getInstance().isSmartWifiEnabled();
    }

    public boolean isPhotoEnabled() {
        return SPhotoManager.getInstance().isEnabled(SPhotoManager.Screen.APPLOCK);
    }

    public List<TrustedWifi> getTrustedWifis() {
        return TrustedDeviceStore.getInstance().getTrustedWifis();
    }

    public boolean isPhotoUploadEnabled() {
        return SPhotoManager.getInstance().isUploadEnabled();
    }

    public final boolean hasUsageStatsPermission() {
        return AppLockHelper.hasUsageStatsPermission(context);
    }
}
