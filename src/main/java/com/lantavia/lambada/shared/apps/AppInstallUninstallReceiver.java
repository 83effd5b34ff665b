package com.lantavia.lambada.shared.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.support2.Bootstrap;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;
import app.timing.TimedPair;
import tracker.PackageName;
import tracker.PackageTracker;

/**
 * Receives package add, install, remove and uninstall broadcasts and forwards each one to the
 * PackageTracker on a new thread.
 */
public class AppInstallUninstallReceiver extends BroadcastReceiver {

    public final String tag;

    public final LmbLogger registrar;
    public final PackageTracker listener;
    public final ExceptionReporter errorReporter;

    public AppInstallUninstallReceiver(PackageTracker tracker) {
        this(tracker, LmbLogger.getInstance(), ExceptionReporter.getInstance());
    }

    public AppInstallUninstallReceiver(PackageTracker listener, LmbLogger registrar, ExceptionReporter errorReporter) {
        this.listener = listener;
        this.registrar = registrar;
        this.tag = registrar.getTag(this);
        this.errorReporter = errorReporter;
    }

    /**
     * Package broadcasts carry the package as a "package:" URI, so the scheme-specific part is the
     * bare name, e.g. "package:com.example" gives "com.example". Returns null when the intent has
     * no data.
     */
    public String packageNameOf(Intent extras) {
        Uri data = extras.getData();
        if (data == null) {
            return null;
        }
        return data.getSchemeSpecificPart();
    }

    /**
     * Missing extras count as a fresh install or a real removal, never as a replacement.
     */
    public boolean isReplacing(Intent extras) {
        BaseBundle bundle = extras.getExtras();

        if (bundle == null) {
            return false;
        }

        return bundle.getBoolean(Intent.EXTRA_REPLACING);
    }

    /**
     * An update arrives as a removal and an add, both with EXTRA_REPLACING set. The add becomes
     * onPackageReplaced and the removal is dropped. Unknown actions are reported, not thrown.
     */
    public void dispatchAction(AppContext context, String action, PackageName app, Intent extras, TimedPair timer) {
        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
            case Intent.ACTION_PACKAGE_INSTALL:
                if (this.isReplacing(extras)) {
                    this.listener.onPackageReplaced(context, app, extras, timer);
                } else {
                    this.listener.onPackageInstalled(context, app, extras, timer);
                }
                break;

            case Intent.ACTION_PACKAGE_REMOVED:
            case Intent.ACTION_UNINSTALL_PACKAGE:
                // Removals that are part of a replacement are skipped.
                if (!this.isReplacing(extras)) {
                    this.listener.onPackageRemoved(context, app, extras, timer);
                }
                break;

            default:
                this.errorReporter.handleException(new IllegalStateException(action));
        }
    }

    public void register(@NonNull AppContext context) {
        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_UNINSTALL_PACKAGE);

        // The broadcasts carry package: URIs, so without this scheme the filter would not match
        // them.
        filter.addDataScheme("package");

        // Broadcasts are handled on this thread rather than the main thread. This method starts a
        // new thread on every call and never quits it, so register once.
        HandlerThread handlerThread = new HandlerThread("LMB_APP_RECEIVER_HANDLER_THREAD");
        handlerThread.start();

        Looper looper = handlerThread.getLooper();

        context.registerCompatReceiverWithPermission(this, filter, null, new Handler(looper));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Bootstrap runs first so that AppContext.requireInstance below has an instance to return.
        Bootstrap.start(context);

        AppContext appContext = AppContext.requireInstance();
        String action = intent.getAction();

        // A missing action or package name is reported and the broadcast dropped, so listeners
        // never see a null.
        if (action == null) {
            errorReporter.handleException(new IllegalStateException("a"));
            return;
        }

        String packageName = packageNameOf(intent);

        if (packageName == null) {
            errorReporter.handleException(new IllegalStateException("p"));
            return;
        }

        // The timer is created on receipt, so it counts from the broadcast rather than from when
        // the worker thread starts.
        TimedPair timer = new TimedPair();

        // onReceive returns at once. Because every broadcast gets its own thread, listener calls
        // for different packages may run in any order.
        new Thread() {
            @Override
            public void run() {
                PackageName app = new PackageName(packageName);
                dispatchAction(appContext, action, app, intent, timer);
            }
        }.start();
    }
}
