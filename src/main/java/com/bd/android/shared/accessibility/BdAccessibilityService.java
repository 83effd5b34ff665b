/*
 * Runs an Android accessibility service that forwards events to listeners kept in a static set, so
 * listeners can register before or after the system binds the service. When the service connects,
 * each listener is handed the service. On each event, a listener that reports it is not
 * initialized is first handed the service and then the event. On destroy, every listener is told.
 * isAccessibilitySettingsOn reads the secure setting to check whether this service is enabled, and
 * setServiceInfoPackages limits events either to three browser packages or to no package filter at
 * all.
 */
package com.bd.android.shared.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.bd.android.shared.BDUtils;

import java.util.concurrent.CopyOnWriteArraySet;

public class BdAccessibilityService extends AccessibilityService {

    private final static String TAG = BdAccessibilityService.class.getSimpleName();

    /**
     * The set is static, so listeners survive across service instances; adding the same listener
     * twice keeps one entry, and loops iterate a snapshot, so register or unregister during a
     * dispatch does not throw ConcurrentModificationException.
     */
    private static CopyOnWriteArraySet<AccessibilityServiceListener> mListeners = new CopyOnWriteArraySet<>();
    /**
     * Used as the event package filter when setServiceInfoPackages is called with false.
     */
    private final String[] mBrowserPackages = new String[]{
            "com.android.chrome",
            "com.opera.browser",
            "com.sec.android.app.sbrowser"
    };

    /**
     * Check if accessibility is enabled for this specific service
     */
    public static boolean isAccessibilitySettingsOn(Context context) {
        String settingValue = android.provider.Settings.Secure.getString(
                context.getApplicationContext().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        if (TextUtils.isEmpty(settingValue)) {
            BDUtils.logDebugDebug(TAG, "settingValue for ENABLED_ACCESSIBILITY_SERVICES is null or empty");
            return false;
        }

        // The setting holds colon-separated component names, for example "pkgA/.SvcA:pkgB/.SvcB",
        // so each piece is checked separately.
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(settingValue);

        while (splitter.hasNext()) {
            String accessibilityService = splitter.next();

            BDUtils.logDebugDebug(TAG, "---- > accessibilityService :: " + accessibilityService);
            // Plain substring checks: a piece matches if it contains both this app's package name
            // and this class's simple name anywhere in it.
            if (accessibilityService.contains(context.getPackageName()) && accessibilityService.contains(BdAccessibilityService.class.getSimpleName())) {
                BDUtils.logDebugDebug(TAG, "We've found the correct setting - accessibility is switched on!");
                return true;
            }
        }

        return false;
    }

    /**
     * Register a listener for receiving notifications from this service.
     */
    public static void registerListener(AccessibilityServiceListener listener) {
        mListeners.add(listener);
        BDUtils.logDebugDebug(TAG, "registerListener() listeners size = " + mListeners.size());
    }

    /**
     * Unregister a listener for receiving notifications.
     */
    public static void unregisterListener(AccessibilityServiceListener listener) {
        mListeners.remove(listener);
        BDUtils.logDebugDebug(TAG, "unregisterListener() listeners size = " + mListeners.size());
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        BDUtils.logDebugDebug(TAG, "onAccessibilityEvent() listeners size = " + mListeners.size());
        for (AccessibilityServiceListener l : mListeners) {
            // A listener registered after onServiceConnected never received the service, so it is
            // connected lazily here on its first event before the event is passed on.
            if (l.isInitialized()) {
                l.onAccessibilityEvent(event);
            } else {
                l.onServiceConnected(BdAccessibilityService.this);
                l.onAccessibilityEvent(event);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BDUtils.logDebugDebug(TAG, "onDestroy()");
        for (AccessibilityServiceListener l : mListeners) {
            l.onDestroy();
        }
    }

    @Override
    public void onInterrupt() {
        BDUtils.logDebugDebug(TAG, "onInterrupt()");
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        BDUtils.logDebugDebug(TAG, "onServiceConnected() listeners size = " + mListeners.size());
        for (AccessibilityServiceListener l : mListeners) {
            l.onServiceConnected(BdAccessibilityService.this);
        }
    }

    public void setServiceInfoPackages(Boolean isFullVersion) {
        // isFullVersion is unboxed in the branch below, so a null argument throws
        // NullPointerException.
        AccessibilityServiceInfo info = getServiceInfo();
        if (isFullVersion)
            info.packageNames = null;
        else
            info.packageNames = mBrowserPackages;
        // Changes to the info object take effect only once they are passed back through
        // setServiceInfo.
        setServiceInfo(info);
    }

}
