package app.monitor;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;
import app.logging.LmbLogger;
import storage.AppInfoDatabase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * Tracks the enabled accessibility services of the system and reports the packages
 * whose services get enabled or disabled.
 * The last known services of each package are kept in shared preferences.
 */
public class AccessibilityServicesMonitor extends BaseFeature {
    /**
     * Shared instance created lazily by getInstance.
     */
    public static AccessibilityServicesMonitor instance;
    /**
     * Package name mapped to the service class names last seen enabled for it; the shared
     * preferences mirror it, one string set per package key.
     */
    public Map<String, HashSet<String>> enabledServices = new HashMap<>();
    public SharedPreferences prefs;
    public AppContext context;
    public AppInfoDatabase serviceStore;
    /**
     * True only until the first read in onSessionEnd. That read merges the persisted services;
     * later reads, including every observer callback, do not.
     */
    public volatile boolean firstRun = true;
    /**
     * Entry point for the observer; it always reads with isFirst false.
     */
    public static void handleSettingChange(AccessibilityServicesMonitor monitor, Uri uri, boolean isFirst) {
        monitor.readSettings(uri, isFirst);
    }
    public ContentResolver resolver;

    public ServicesSettingObserver observer;

    public final ExceptionReporter logger9 = ExceptionReporter.getInstance();
    public final LmbLogger tagProvider2 = LmbLogger.getInstance();
    public final String logTag6 = tagProvider2.getTag(this);

    public AccessibilityServicesMonitor() {
        super(new HashSet<>(Arrays.asList(EventType.LMB_PERM_ACCESSIBILITY)));
    }

    @NonNull
    public synchronized static AccessibilityServicesMonitor getInstance() {
        if (instance == null) {
            instance = new AccessibilityServicesMonitor();
        }
        return instance;
    }

    @Override
    public synchronized void disableRecreate() {
        super.disableRecreate();
    }

    public final void reportServiceState(int state, boolean isInitEvent, String packageName, Set<String> services) {
        AppSnapshot appEvent = new AppSnapshot(EventType.LMB_PERM_ACCESSIBILITY, packageName, isInitEvent);
        appEvent.putValue(EventKey.INTEGER_STATE, state).putValue(EventKey.ARRAY_SERVICES, new JSONArray(services))
                .putValue(EventKey.ARRAY_OTHER_ACCESSIBILITY_SERVICES, getOtherServicesJson(packageName));
        addServiceInfo(appEvent, packageName);
        dispatchEvent(appEvent);
    }

    public Map<String, HashSet<String>> getEnabledServices() {
        return enabledServices;
    }

    /**
     * Returns null while no package is known. Otherwise it returns every known package except the
     * given one, taken as a copy so callers may change enabledServices afterwards.
     */
    public final JSONArray getOtherServicesJson(String packageName) {
        if (enabledServices.size() > 0) {
            HashSet<String> otherPackages = new HashSet<>(enabledServices.keySet());
            otherPackages.remove(packageName);
            return new JSONArray(otherPackages);
        }
        return null;
    }

    public boolean isServiceEnabled(String packageName) {
        return enabledServices.containsKey(packageName);
    }

    /**
     * Null keys or sets are ignored, because a string set cannot be stored without both.
     */
    public final void saveServiceSet(String key, HashSet<String> serviceSet) {
        if (serviceSet == null || key == null) {
            return;
        }
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putStringSet(key, serviceSet);
        editPrefs.apply();
    }

    @SuppressLint("Range")
    public final void parseEnabledServices(Cursor cursor, boolean isInitEvent) {
        String enabledServicesString =
                cursor.getString(cursor.getColumnIndex(Settings.Secure.VALUE));

        // on the first read start from the persisted services
        if (isInitEvent) {
            // Assumes every preference in this file is a string set, as saveServiceSet writes
            // them.
            enabledServices = new HashMap<>((Map<String, HashSet<String>>) prefs.getAll());
        }
        // An empty value, or "0", means no service is enabled.
        if (enabledServicesString == null || enabledServicesString.isEmpty() || "0".equalsIgnoreCase(enabledServicesString)) {
            // no service is enabled any more: report every known package as disabled
            for (String packageName : enabledServices.keySet()) {
                reportServiceState(0, isInitEvent, packageName, enabledServices.get(packageName));
                removeServiceSet(packageName);
            }
            // Cleared only after the loop, so each disabled report still lists the other packages.
            enabledServices.clear();
            return;
        }
        String[] enabledList = enabledServicesString.split(":");
        HashMap<String, HashSet<String>> parsedEnabledServices = new HashMap<>();
        for (String entry : enabledList) {
            if (entry.isEmpty() || "null".equalsIgnoreCase(entry)) {
                continue;
            }
            String packageName = "";
            String className;
            try {
                // An entry without '/', such as "a.pkg" or "a.pkg/", splits into one element, so
                // index 1 throws. The whole setting is logged and that entry is skipped.
                String[] splitAccessibilityClass = entry.split("/");
                packageName = splitAccessibilityClass[0];
                className = splitAccessibilityClass[1];
            } catch (ArrayIndexOutOfBoundsException e) {
                logger9.handleException(new ArrayIndexOutOfBoundsException(enabledServicesString));
                continue;
            }
            // An entry such as "/.S" has an empty package and is skipped.
            if ("".equals(packageName)) {
                continue;
            }
            HashSet<String> existingClasses = parsedEnabledServices.get(packageName);
            if (existingClasses == null) {
                HashSet<String> classNames = new HashSet<>();
                classNames.add(className);
                parsedEnabledServices.put(packageName, classNames);
            } else {
                existingClasses.add(className);
            }
        }

        // here we get what's new
        Map<String, HashSet<String>> newServices = new HashMap<>();
        Map<String, HashSet<String>> stolenServices = new HashMap<>();
        boolean containsUpdates = false;
        for (Map.Entry<String, HashSet<String>> newEntry : parsedEnabledServices.entrySet()) {
            String newEntryPackage = newEntry.getKey();
            if (!enabledServices.containsKey(newEntryPackage)) {
                // the package had no enabled service before
                tagProvider2.debug(logTag6, "accessibility service enabled: " + newEntry);
                newServices.put(newEntryPackage, new HashSet<>(newEntry.getValue()));
                containsUpdates = true;
                continue;
            }
            HashSet<String> initServicesForEntry = enabledServices.get(newEntryPackage);
            HashSet<String> newServicesForEntry = newEntry.getValue();
            // A package persisted without a set cannot be compared, so it is skipped.
            if(initServicesForEntry==null){
                continue;
            }
            // we have some services on same package, let's see if there is a new class
            for (String newEntryClass : newServicesForEntry) {
                if (!initServicesForEntry.contains(newEntryClass)) {
                    tagProvider2.debug(logTag6, "accessibility service enabled: " + newEntry);
                    newServices.put(newEntryPackage, new HashSet<>(newEntry.getValue()));
                    containsUpdates = true;
                    break;
                }
            }

        }

        // now find the services that are no longer enabled
        Set<String> uninstalledServices = new HashSet<>();
        for (Map.Entry<String, HashSet<String>> entry : enabledServices.entrySet()) {
            String packageName = entry.getKey();
            HashSet<String> leftClasses;
            if (parsedEnabledServices.containsKey(packageName)) {
                // leftClasses receives the known classes that are no longer enabled. With
                // {a.pkg=[S1, S2]} known and "a.pkg/S2" read, leftClasses is [S1].
                leftClasses = new HashSet<>(entry.getValue());
                leftClasses.removeAll(parsedEnabledServices.get(packageName));
                if (leftClasses.size() != 0) {
                    // some of the known services of this package were disabled
                } else {
                    // all the known services of this package are still enabled
                    continue;
                }
            } else {
                containsUpdates = true;
                // we have no more services enabled for this package
                leftClasses = entry.getValue();
                uninstalledServices.add(packageName);
            }

            // check if we are actually on the watch list
            if (PackageEventMonitor.getInstance().isMonitored(packageName)) {
                // Disabled services are reported only for packages watched by PackageEventMonitor.
                // They are remembered so they are not reported again as enabled below.
                reportServiceState(0, isInitEvent, packageName, leftClasses);
                stolenServices.put(packageName, leftClasses);
            }
            // Every known class of the package was disabled, so the package is dropped even if it
            // now has other, new classes; the loop below adds those back.
            if (leftClasses.equals(entry.getValue())) {
                containsUpdates = true;
                // none of the known services is left: drop the package
                uninstalledServices.add(packageName);
                continue;
            } else {
                // keep only the services of this package that are still enabled
                containsUpdates = true;
                HashSet<String> leftovers = parsedEnabledServices.get(packageName);
                // Replacing the value of an existing key is not a structural change, so the
                // iteration over enabledServices can go on.
                enabledServices.put(packageName, leftovers);
            }
        }
        // Removal is deferred until after the loop, because removing from enabledServices while
        // iterating its entries would throw ConcurrentModificationException.
        for (String separatedPackage : uninstalledServices) {
            enabledServices.remove(separatedPackage);
            removeServiceSet(separatedPackage);
        }
        // report the newly enabled services, without the ones just reported as disabled
        for (Map.Entry<String, HashSet<String>> entry : newServices.entrySet()) {
            String packageName = entry.getKey();
            HashSet<String> finalSet = new HashSet<>(entry.getValue());
            HashSet<String> stolenSet = stolenServices.get(packageName);
            if(stolenSet!= null && stolenSet.size()!=0) {
                finalSet.removeAll(stolenSet);
            }
            enabledServices.put(packageName, finalSet);
            reportServiceState(1, isInitEvent, packageName, finalSet);
        }

        // save the services
        if (containsUpdates) {
            // Persists the whole parsed setting, not only the changed packages, and nothing at all
            // when no update was found.
            for (Map.Entry<String, HashSet<String>> entry : parsedEnabledServices.entrySet()) {
                saveServiceSet(entry.getKey(), entry.getValue());
            }
        }
    }

    public final void readSettings(Uri uri, boolean isInitEvent) {
        // context is set only in onSessionEnd; reads before that are ignored.
        if (context == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, null, null, null, null);
            if ((cursor != null) && cursor.moveToFirst()) {
                // Only the enabled accessibility services setting is parsed; other URIs are
                // queried and then ignored.
                if (uri.equals(Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES))) {
                    parseEnabledServices(cursor, isInitEvent);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public final void removeServiceSet(String key) {
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.remove(key);
        editPrefs.apply();
    }

    public final void addServiceInfo(AppSnapshot appEvent, String packageName) {
        AppInfoDatabase.AppInstallInfo appInstallInfo = serviceStore.getAppInstallInfo(packageName);
        if (appInstallInfo != null) {
            appEvent.putValue(EventKey.LONG_ORIGINAL_INSTALL_REAL_TIME,
                    appInstallInfo.installTimes.getInstallRealtime());
            appEvent.putValue(EventKey.LONG_ORIGINAL_INSTALL_BOOT_COUNT,
                    appInstallInfo.installTimes.getBootCount());
        }
        List<AccessibilityServiceInfo> installedAccessibilityServiceInfo =
                context.requireAccessibilityManager().getInstalledAccessibilityServiceList();
        for (AccessibilityServiceInfo accessibilityServiceInfo :
                installedAccessibilityServiceInfo) {
            // Only the first installed service whose id starts with "packageName/" is described, so
            // one event carries the capabilities and flags of a single service.
            if (!(accessibilityServiceInfo.getId().startsWith(packageName + "/"))) {
                continue;
            }
            String clazz = accessibilityServiceInfo.getId().split("/")[1];
            appEvent.putValue(EventKey.INTEGER_CAPABILITIES,
                    accessibilityServiceInfo.getCapabilities());
            appEvent.putValue(EventKey.INTEGER_EVENT_TYPES,
                    accessibilityServiceInfo.eventTypes);
            appEvent.putValue(EventKey.INTEGER_FEEDBACK_TYPE,
                    accessibilityServiceInfo.feedbackType);
            appEvent.putValue(EventKey.INTEGER_FLAGS,
                    accessibilityServiceInfo.flags);
            appEvent.putValue(EventKey.STRING_CLASS_NAME, clazz);
            break;
        }
    }

    /**
     * Runs on teardown from updateLifecycle. A failure to unregister is logged and reported, and
     * the observer is dropped either way.
     */
    @Override
    public void onSessionStart(AppContext context) {
        try {
            observer.unregisterObserver(resolver);
        } catch (Exception e) {
            tagProvider2.error(logTag6, "Failed unregistering accessibilityContentObserver: " + e.getMessage());
            logger9.handleException(e);
        }
        observer = null;
    }

    @Override
    public void onSessionEnd(AppContext context) {
        // context, prefs and serviceStore must be set before readSettings, which uses all three.
        this.context = context;

        this.prefs = context.getPreferences("LAMBADA_ACCESSIBILITY_SERVICES_SHARED_PREFERENCES");
        this.serviceStore = AppInfoDatabase.getInstance(context);

        readSettings(Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES), firstRun);
        firstRun = false;
        // Registered after the initial read, so the current value is parsed once, directly, and
        // later changes come through onChange.
        this.observer = new ServicesSettingObserver(null, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        this.resolver = context.getContentResolver();
        this.observer.registerObserver(resolver);

    }

    public class ServicesSettingObserver extends ContentObserver {
        public String settingName;

        public ServicesSettingObserver(Handler handler) {
            super(handler);
        }

        public void registerObserver(ContentResolver resolver) {
            // notifyForDescendants is false, so only this exact setting URI triggers onChange.
            resolver.registerContentObserver(Settings.Secure.getUriFor(settingName), false, this);
        }

        public void unregisterObserver(ContentResolver resolver) {
            resolver.unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            AccessibilityServicesMonitor.handleSettingChange(AccessibilityServicesMonitor.this, uri, false);
        }

        public ServicesSettingObserver(Handler handler, String settingName) {
            this(handler);
            this.settingName = settingName;
        }
    }
}
