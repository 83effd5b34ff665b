package com.lantavia.lambada.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;

import app.cyvaro.CyvaRoConfig;
import app.context.AppContext;
import engine.ScanEngine;
import app.errors.ExceptionReporter;
import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;
import app.monitor.BaseFeature;
import app.logging.LmbLogger;
import app.scan.packages.PackageSnapshot;
import app.rules.PackageFilter;
import app.support2.Bootstrap;
import storage.AppInfoDatabase;
import tracker.AppInfo;
import tracker.PackageName;
import tracker.PackageTracker;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

/**
 * Watches package add, change and remove broadcasts and emits hidden-app, icon-change and
 * label-change events by comparing fresh snapshots with cached ones.
 */
public class PackageChangedSensor extends BaseFeature {

  public static PackageChangedSensor instance                      = null;
  public final  ScanEngine           packageStore;
  public final  AppInfoDatabase      historyStore;
  public final  PackageTracker       installTimeStore;
  public final  CyvaRoConfig   signatureStore;
  public final  ExceptionReporter    crashReporter;
  public final  LmbLogger            logger;
  public final  String               logTag;
  /**
   * Written from the broadcast handler thread and from onSessionEnd, hence the concurrent map.
   */
  public final  Map<String, PackageSnapshot> packageCache        = new ConcurrentHashMap<>();
  public        Long                         lastIconChangeTime  = null;
  public        Long                         lastLabelChangeTime = null;
  public        String                       lastChangedPackage  = null;
  public        PackageChangedBroadcastReceiver packageChangedReceiver;
  public        Looper                          looper;

  public PackageChangedSensor(@NonNull ExceptionReporter exceptionReporter,
                        @NonNull LmbLogger logger,
                        @NonNull ScanEngine packageStore,
                        @NonNull PackageTracker installTimeStore,
                        @NonNull AppInfoDatabase historyStore,
                        @NonNull CyvaRoConfig signatureStore) {
    super(new HashSet<>(Arrays.asList(EventType.LMB_APP_HIDDEN_APP,
                                      EventType.LMB_APP_ICON_CHANGED,
                                      EventType.LMB_APP_LABEL_CHANGED)));
    this.crashReporter    = exceptionReporter;
    this.logger           = logger;
    this.logTag           = logger.getTag(this);
    this.packageStore      = packageStore;
    this.installTimeStore = installTimeStore;
    this.historyStore     = historyStore;
    this.signatureStore   = signatureStore;
  }

  @NonNull
  public static synchronized PackageChangedSensor getInstance() {
    if (instance == null) {
      AppContext appContext = AppContext.requireInstance();

      instance =
          new PackageChangedSensor(ExceptionReporter.getInstance(),
                                   LmbLogger.getInstance(),
                                   ScanEngine.getInstance(),
                                   PackageTracker.getInstance(appContext),
                                   AppInfoDatabase.getInstance(appContext),
                                   CyvaRoConfig.getInstance(appContext));
    }

    return instance;
  }

  @NonNull
  public final IntentFilter buildIntentFilter() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
    filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
    filter.addAction(Intent.ACTION_PACKAGE_ADDED);
    filter.addDataScheme("package");
    return filter;
  }

  public AppSnapshot buildInstalledEvent(@NonNull AppContext context,
                                      @NonNull String action,
                                      @NonNull String packageName,
                                      String[] changedComponents,
                                      @NonNull PackageSnapshot currentPackageInfo,
                                      PackageSnapshot lastPackageInfo) {
    boolean missingInfo = false, packageDisabled = false;
    Set<String> disabledOnInstall    = new HashSet<>(), disabledActivitiesOnInstall = new HashSet<>(),
                disabledAliasesOnInstall = new HashSet<>();

    if (currentPackageInfo.hasLauncher()) {
      // A package that still has a launcher entry is not hidden, so no event.
      return null;
    }

    // the package had no launcher entry before either
    if (lastPackageInfo != null && !lastPackageInfo.hasLauncher()) {
      // It was already hidden before; only the transition to no launcher entry, or a first
      // sighting without one, produces an event.
      return null;
    }

    if (changedComponents != null) {
      disabledOnInstall.addAll(filterComponents(changedComponents, packageName, currentPackageInfo,
                                           lastPackageInfo));
      // The package name itself in the changed list means the whole package was toggled.
      packageDisabled = disabledOnInstall.contains(packageName);

      // missingInfo is only set for change broadcasts; onPackageAdded passes null components, so
      // it stays false there and all disabled arrays are empty.
      if (lastPackageInfo == null) {
        // flag this app as having missing info
        missingInfo = true;
      }
      else {
        // disabled activities
        disabledActivitiesOnInstall.addAll(disabledOnInstall);
        // Of the disabled entries, only those that were activities in the previous snapshot.
        disabledActivitiesOnInstall.retainAll(lastPackageInfo.getComponentNames());

        // disabled aliases
        disabledAliasesOnInstall.addAll(disabledOnInstall);
        // Of the disabled entries, only those that were aliases in the previous snapshot.
        disabledAliasesOnInstall.retainAll(lastPackageInfo.getAliasNames());
      }
    }

    boolean isUpdate = false;
    if (lastPackageInfo != null) {
      isUpdate = hasVersionChanged(currentPackageInfo, lastPackageInfo);
    }

    Long installTimeObject = getInstallTime(context, packageName);

    AppSnapshot event = new AppSnapshot(EventType.LMB_APP_HIDDEN_APP, packageName)
                                .putValue(EventKey.BOOLEAN_IS_UPDATE, isUpdate)
                                .putValue(EventKey.STRING_ACTION, action)
                                .putValue(EventKey.BOOLEAN_MISSING_INFO, missingInfo)
                                .putValue(EventKey.ARRAY_APP_DISABLED_COMPONENTS,
                                          new JSONArray(disabledOnInstall))
                                .putValue(EventKey.ARRAY_APP_DISABLED_ACTIVITIES,
                                          new JSONArray(disabledActivitiesOnInstall))
                                .putValue(EventKey.ARRAY_APP_DISABLED_ALIASES,
                                          new JSONArray(disabledAliasesOnInstall))
                                .putValue(EventKey.BOOLEAN_PACKAGE_DISABLED,
                                          packageDisabled)
                                .putValue(EventKey.ARRAY_ACTIVITIES,
                                          new JSONArray(currentPackageInfo.getComponentNames()))
                                .putValue(EventKey.ARRAY_ACTIVITY_ALIASES,
                                          new JSONArray(currentPackageInfo.getAliasNames()))
                                .putValue(EventKey.LONG_ORIGINAL_INSTALL_REAL_TIME,
                                          installTimeObject);
    AppInfo appInfo = installTimeStore.getAppInfo(new PackageName(packageName));
    if (appInfo != null) {
      event.putValue(EventKey.LONG_FIRST_RUN_TIME, appInfo.getTime());
    }

    return event;
  }

  public AppSnapshot buildIconChangedEvent(@NonNull AppContext context,
                                        @NonNull String packageName,
                                        @NonNull PackageSnapshot currentPackageInfo,
                                        @NonNull PackageSnapshot lastPackageInfo) {
    PackageSnapshot.SetDiff diff = lastPackageInfo.diffComponents(currentPackageInfo);

    if (!diff.isValid()) {
      return null;
    }

    // Drops added/removed pairs whose icon distance is within the configured threshold; if nothing
    // remains the change counts as cosmetic and yields no event.
    diff.removeSimilar(signatureStore.getIconDistanceThreshold());

    if (!diff.hasAdded() && !diff.hasRemoved()) {
      return null;
    }

    Set<String> aliases     = currentPackageInfo.getAliasNames();
    Set<String> oldAliases  = lastPackageInfo.getAliasNames();
    // Leaves only aliases present before but gone now.
    oldAliases.removeAll(aliases);

    Long installTimeObject = getInstallTime(context, packageName);
    long distance          = diff.minDistance();

    AppSnapshot event = new AppSnapshot(EventType.LMB_APP_ICON_CHANGED, packageName)
                                .putValue(EventKey.ARRAY_REMOVED_COMPONENTS, diff.removedJson())
                                .putValue(EventKey.ARRAY_ADDED_COMPONENTS, diff.addedJson())
                                .putValue(EventKey.LONG_HASH_DISTANCE, distance)
                                .putValue(EventKey.ARRAY_APP_DISABLED_ALIASES,
                                          new JSONArray(oldAliases))
                                .putValue(EventKey.ARRAY_ACTIVITY_ALIASES,
                                          new JSONArray(aliases))
                                .putValue(EventKey.LONG_ORIGINAL_INSTALL_REAL_TIME,
                                          installTimeObject);

    AppInfo appInfo = installTimeStore.getAppInfo(new PackageName(packageName));
    if (appInfo != null) {
      event.putValue(EventKey.LONG_FIRST_RUN_TIME, appInfo.getTime());
    }

    // Cross-links with the label event: in onPackageChanged the label event is built first, so for
    // the same package this reads the time it just recorded.
    if (packageName.equals(lastChangedPackage)) {
      event.putValue(EventKey.LONG_LAST_CHANGE_REAL_TIME, lastLabelChangeTime);
    }

    // These fields are shared between the icon and label builders and are read again by the next
    // change.
    lastIconChangeTime = event.getRealTime();
    lastChangedPackage = packageName;

    return event;
  }

  public AppSnapshot buildLabelChangedEvent(@NonNull AppContext context,
                                   @NonNull String packageName,
                                   @NonNull PackageSnapshot currentPackageInfo,
                                   @NonNull PackageSnapshot lastPackageInfo) {
    PackageSnapshot.SetDiff diff = lastPackageInfo.diffLabels(currentPackageInfo);

    if (!diff.isValid()) {
      return null;
    }

    Set<String> aliases    = currentPackageInfo.getAliasNames();
    Set<String> oldAliases = lastPackageInfo.getAliasNames();
    oldAliases.removeAll(aliases);
    Long installTimeObject = getInstallTime(context, packageName);

    AppSnapshot event = new AppSnapshot(EventType.LMB_APP_LABEL_CHANGED, packageName)
                                .putValue(EventKey.ARRAY_REMOVED_COMPONENTS, diff.removedJson())
                                .putValue(EventKey.ARRAY_ADDED_COMPONENTS, diff.addedJson())
                                .putValue(EventKey.ARRAY_APP_DISABLED_ALIASES,
                                          new JSONArray(oldAliases))
                                .putValue(EventKey.ARRAY_ACTIVITY_ALIASES,
                                          new JSONArray(aliases))
                                .putValue(EventKey.LONG_ORIGINAL_INSTALL_REAL_TIME,
                                          installTimeObject);

    AppInfo appInfo = installTimeStore.getAppInfo(new PackageName(packageName));
    if (appInfo != null) {
      event.putValue(EventKey.LONG_FIRST_RUN_TIME, appInfo.getTime());
    }

    if (packageName.equals(lastChangedPackage)) {
      // Holds the icon time from an earlier change of this package, or null if none was recorded.
      event.putValue(EventKey.LONG_LAST_CHANGE_REAL_TIME, lastIconChangeTime);
    }

    lastLabelChangeTime = event.getRealTime();
    lastChangedPackage   = packageName;

    return event;
  }

  @NonNull
  public Set<String> filterComponents(@NonNull String[] changedComponents,
                               @NonNull String packageName,
                               @NonNull PackageSnapshot currentPackageInfo,
                               PackageSnapshot lastPackageInfo) {
    Set<String> disabledOnInstall = new HashSet<>();

    // Example: package "a.b", components ["a.b", "a.b.X", "a.b.Y"], X missing now but present
    // before, Y missing now and absent before. Result is {"a.b", "a.b.X"}; Y is skipped as new.
    // With no previous snapshot, X and Y are both added.
    for (String component : changedComponents) {
      // add if the whole package was changed
      if (packageName.equals(component)) {
        disabledOnInstall.add(component);
      }
      // add if it is disabled now but it isn't new aka it was in previous package info
      else if (!currentPackageInfo.containsComponent(component)) {
        if (lastPackageInfo == null || lastPackageInfo.containsComponent(component)) {
          disabledOnInstall.add(component);
        }
      }
    }
    return disabledOnInstall;
  }

  /**
   * Returns null when the history store has no record for the package.
   */
  public final Long getInstallTime(@NonNull AppContext context, @NonNull String packageName) {
    AppInfoDatabase.AppInstallInfo appInstallInfo = historyStore.getAppInstallInfo(packageName);
    Long installTimeObject = null;
    if (appInstallInfo != null) {
      installTimeObject = appInstallInfo.installTimes.getFirstInstallTime();
    }
    return installTimeObject;
  }

  public PackageSnapshot getCachedPackage(@NonNull String packageName) {
    return packageCache.get(packageName);
  }

  public final void refreshAllPackages(@NonNull AppContext context) {
    List<ApplicationInfo> applicationInfoList =
        getInstalledApplications(context.getPackageManager());
    queryLauncherActivities(context, null);

    // Each refresh replaces or evicts the cached snapshot, so the cache is rebuilt as a baseline
    // for the next broadcasts.
    for (ApplicationInfo applicationInfo : applicationInfoList) {
      refreshPackage(context, applicationInfo.packageName);
    }
  }

  public boolean hasVersionChanged(@NonNull PackageSnapshot info1,
                            @NonNull PackageSnapshot info2) {
    // info2 is the previous snapshot; a label that differs from the current one counts as an
    // update.
    String lastPackageVersionName = info2.getLabel();

    // nothing to compare against
    if (lastPackageVersionName == null) {
      return false;
    }
    else {
      return !lastPackageVersionName.equals(info1.getLabel());
    }
  }

  public void onPackageAdded(@NonNull AppContext context,
                      @NonNull String packageName,
                      @NonNull String action) {
    // Must be read before refreshPackage, which overwrites the cache entry with the current
    // snapshot.
    PackageSnapshot lastPackageInfo = getCachedPackage(packageName);
    PackageSnapshot currentInfo     = refreshPackage(context, packageName);
    if (currentInfo == null) {
      return;
    }

    AppSnapshot event = buildInstalledEvent(context, action, packageName, null,
                                                currentInfo, lastPackageInfo);
    dispatchEvent(event);
  }

  public void onPackageChanged(@NonNull AppContext context,
                        @NonNull String packageName,
                        @NonNull String action,
                        String[] changedComponents) {
    PackageSnapshot lastPackageInfo = getCachedPackage(packageName);
    PackageSnapshot currentInfo     = refreshPackage(context, packageName);

    if (currentInfo == null) {
      return;
    }

    AppSnapshot event = buildInstalledEvent(context, action, packageName, changedComponents,
                                                currentInfo, lastPackageInfo);
    dispatchEvent(event);

    // Label and icon diffs are checked only when no hidden-app event fired and a previous snapshot
    // exists to diff against.
    if (event == null && lastPackageInfo != null) {
      AppSnapshot labelEvent = buildLabelChangedEvent(context, packageName, currentInfo, lastPackageInfo);
      AppSnapshot iconEvent  = buildIconChangedEvent(context, packageName, currentInfo, lastPackageInfo);
      dispatchEvent(labelEvent);
      dispatchEvent(iconEvent);
    }
  }

  public void onPackageRemoved(@NonNull AppContext context,
                        @NonNull String packageName,
                        @NonNull String action) {
    evictPackage(packageName);
  }

  public final void handleAction(@NonNull AppContext context,
                            @NonNull Intent intent,
                            @NonNull String action,
                            @NonNull String packageName) {
    // Filtered packages and Trichrome library packages are dropped before any cache update, so
    // they never get a snapshot.
    if (PackageFilter.isFiltered(packageName)) {
      return;
    }

    // skip the shared Trichrome library packages
    if (packageName.startsWith("com.google.android.trichromelibrary")) {
      return;
    }

    switch (action) {
    case Intent.ACTION_PACKAGE_ADDED:
      onPackageAdded(context, packageName, action);
      break;
    case Intent.ACTION_PACKAGE_CHANGED:
      onPackageChanged(context, packageName, action,
                       intent.getStringArrayExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST));
      break;
    case Intent.ACTION_PACKAGE_REMOVED:
      onPackageRemoved(context, packageName, action);
      break;
    default:
      // An unexpected action is reported instead of thrown, so the receiver keeps running.
      crashReporter.handleException(new IllegalArgumentException("Unknown action: " + action));
    }
  }

  public final List<ActivityInfo> queryActivities(@NonNull AppContext context,
                                             @NonNull String packageName) {
    try {
      PackageManager pm       = context.getPackageManager();
      PackageInfo    pkgInfo  = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
      ActivityInfo[] activities   = pkgInfo.activities;
      // An empty list means the package has no activities; null means it could not be read.
      return activities != null ? Arrays.asList(activities) : Collections.<ActivityInfo>emptyList();
    }
    catch (PackageManager.NameNotFoundException e) {
      crashReporter.handleException(e);
      // The package is gone or unreadable; null makes refreshPackage evict it.
      return null;
    }
    catch (RuntimeException ignored) {
      // other package manager failures are not reported
    }

    return null;
  }

  public final PackageSnapshot buildPackageInfo(@NonNull AppContext context, @NonNull String packageName) {
    // build PackageInfo object
    List<ActivityInfo>  activities         = queryActivities(context, packageName);

    // Unreadable package: no snapshot is built and the caller evicts the cache entry.
    if (activities == null) {
      return null;
    }

    List<ResolveInfo> launchableActivities =
        queryLauncherActivities(context, packageName);

    return PackageSnapshot.fromPackage(activities, launchableActivities, packageName, context,
                                       packageStore);
  }

  @NonNull
  public final List<ApplicationInfo> getInstalledApplications(@NonNull PackageManager pm) {
    return pm.getInstalledApplications(0);
  }

  @NonNull
  public final List<ResolveInfo> queryLauncherActivities(@NonNull AppContext context,
                                                    String packageName) {
    Intent intent = new Intent(Intent.ACTION_MAIN, null);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);

    if (packageName != null) {
      intent.setPackage(packageName);
    }

    PackageManager pm = context.getPackageManager();
    return pm.queryIntentActivities(intent, 0);
  }

  public final void registerReceiver(@NonNull AppContext context) {
    //register BroadcastReceiver for receiving package changed intents
    packageChangedReceiver = new PackageChangedBroadcastReceiver();
    try {
      // intents are handled on a dedicated worker thread
      context.registerCompatReceiverWithPermission(packageChangedReceiver, buildIntentFilter(),
                                                   null, createHandler());
    }
    catch (Exception e) {
      logger.error(logTag, "Failed registering packageChangedBroadcastReceiver: " +
                                    e.getMessage());
      crashReporter.handleException(e);
    }
  }

  public final void evictPackage(@NonNull String packageName) {
    packageCache.remove(packageName);
  }

  @NonNull
  public final Handler createHandler() {
    // Each call starts a new thread; stopLooper quits only the latest one stored in looper.
    HandlerThread handlerThread = new HandlerThread("LAMBADA_PACKAGE_CHANGED_SENSOR_HANDLER_THREAD");
    handlerThread.start();
    looper = handlerThread.getLooper();
    return new Handler(looper);
  }

  public final void stopLooper() {
    if (looper != null) {
      // quit() drops messages still queued, so broadcasts not yet handled are lost.
      looper.quit();
    }
    looper = null;
  }

  @Override
  public void onSessionStart(AppContext context) {
    // Package broadcasts are only watched outside a session; onSessionEnd rebuilds the cache and
    // registers again.
    unregisterReceiver(context);
  }

  public final void unregisterReceiver(@NonNull AppContext context) {
    try {
      // A receiver that was never registered, or is null, only logs an error here.
      context.unregisterReceiver(packageChangedReceiver);
    }
    catch (Exception e) {
      logger.error(logTag, "Failed unregistering packageChangedBroadcastReceiver: " +
                                    e.getMessage());
    }
    packageChangedReceiver = null;

    stopLooper();
  }

  public final PackageSnapshot refreshPackage(@NonNull AppContext context,
                                             @NonNull String packageName) {
    PackageSnapshot packageInfo = buildPackageInfo(context, packageName);

    if (packageInfo == null) {
      evictPackage(packageName);
      return null;
    }

    packageCache.put(packageName, packageInfo);

    return packageInfo;
  }

  @Override
  public synchronized void onSessionEnd(AppContext context) {
    // The cache is rebuilt before registering so the first broadcast after a session diffs against
    // current state; synchronized keeps overlapping calls from running at once.
    refreshAllPackages(context);

    //register BroadcastReceiver for receiving package changed intents
    registerReceiver(context);
  }

  @Override
  public void dispatchEvent(AppSnapshot event) {
    // The builders return null when nothing changed, so null is ignored here instead of being
    // passed to the base class.
    if (event == null) {
      return;
    }

    super.dispatchEvent(event);
  }

  public class PackageChangedBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // make sure everything is initialized before handling the intent
      Bootstrap.start(context);

      String action = intent.getAction();
      if (action == null) {
        return;
      }

      try {
        Uri     uri         = intent.getData();
        // For a "package:com.example.app" URI the scheme-specific part is "com.example.app".
        String packageName = (uri != null) ? uri.getSchemeSpecificPart() : null;

        if (packageName == null) {
          return;
        }

        handleAction(AppContext.requireInstance(), intent, action, packageName);
      }
      // catch everything in order for the app not to crash
      catch (Exception e) {
        // Any failure while handling one broadcast is reported and swallowed so later broadcasts
        // are still handled.
        crashReporter.handleException(e);
      }
    }
  }
}
