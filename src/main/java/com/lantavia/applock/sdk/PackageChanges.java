/*
 * Watches app installs and removals and passes each package name to AppLockRegistry. register and
 * unregister share one static receiver instance, so unregister removes the same object that
 * register added; calling unregister without a prior register makes the platform throw
 * IllegalArgumentException.
 */
package com.lantavia.applock.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import applock.AppLockRegistry;

public class PackageChanges extends BroadcastReceiver {
    /**
     * The data string has the form "package:<name>", so this length is 8 and
     * "package:com.example.app" yields "com.example.app".
     */
    private static final int PREFIX_LENGTH = "package:".length();
    private static PackageChanges instance = new PackageChanges();

    public static void register(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        ifilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        ifilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        ifilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: URI, and a filter with no data scheme would not
        // match intents that carry data.
        ifilter.addDataScheme("package");
        context.registerReceiver(instance, ifilter);
    }

    public static void unregister(Context context) {
        context.unregisterReceiver(instance);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((intent == null) || (context == null))
            return;

        String action = intent.getAction();
        String data = intent.getDataString();
        if ((action == null) || (data == null) || (data.length() < PREFIX_LENGTH))
            return;

        String packageName = data.substring(PREFIX_LENGTH);

        // Only ADDED and REMOVED are acted on; CHANGED and REPLACED pass the filter but match no
        // case, so they do nothing.
        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                // An add with EXTRA_REPLACING set is the install half of an app update, so the
                // registry never sees an add for an app it already has.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
                    return;
                AppLockRegistry.getInstance().onPackageAdded(packageName);
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                // Likewise, the removal half of an update is skipped, so an app that is only being
                // updated stays in the registry.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
                    return;
                AppLockRegistry.getInstance().onPackageRemoved(packageName);
                break;
        }
    }
}
