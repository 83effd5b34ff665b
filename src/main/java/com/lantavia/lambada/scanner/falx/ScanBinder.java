/*
 * The binder object that FalxScanService returns from onBind. It forwards each remote call to the
 * matching service method: getImageHash goes to getBytesHash. getVersion reads the SDK's static
 * version, so it works even when the engine is not running.
 */
package com.lantavia.lambada.scanner.falx;

import com.lantavia.antimalware.falx.BDAVSDK;
import com.lantavia.antimalware.falx.FalxApkInfo;

public class ScanBinder extends ScanInterface.ScanInterfaceStub {
    private final FalxScanService service;

    public ScanBinder(FalxScanService context) {
        this.service = context;
    }

    @Override
    public String getActivityIconHash(String packageName, String activityName) {
        return service.getActivityIconHash(packageName, activityName);
    }

    @Override
    public String getPackageIconHash(String packageName) {
        return service.getPackageIconHash(packageName);
    }

    @Override
    public String getImageHash(byte[] package_icon_path) {
        return service.getBytesHash(package_icon_path);
    }

    @Override
    public void setCallback(ScanCallback callback) {
        // The callback is stored under the service's write lock. If that lock is not acquired
        // within three seconds it is not stored, and the caller sees no error.
        service.runWithWriteLock(() -> service.callback = callback);
    }

    @Override
    public FalxApkInfo parseApk(String unison_apk_path, String unison_credentials) {
        return service.parseApk(unison_apk_path, unison_credentials);
    }

    @Override
    public String getVersion() {
        return BDAVSDK.getVersion();
    }
}
