package com.lantavia.lambada.shared.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.support2.Bootstrap;
import app.core.Environment2;

/**
 * On BOOT_COMPLETED, adds one to the stored boot count and records the boot time.
 */
public class LambadaBootReceiver extends BroadcastReceiver {

    /**
     * Adds one to the stored count, e.g. 4 becomes 5.
     */
    public final void incrementBootCount() {
        Environment2 fivetap = Environment2.requireInstance();
        long count = fivetap.getBootCount();

        fivetap.saveBootCount(count + 1L);
    }

    public final boolean isBootCompleted(Intent extras) {
        String action = extras.getAction();

        if (!Intent.ACTION_BOOT_COMPLETED.equals(action))
            return false;

        // Only accept the broadcast when it is not targeted at a specific package.
        if (extras.getPackage() == null)
            return true;

        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bootstrap.start(context);

        if (intent == null) {
            return;
        }

        // Other actions and package-targeted BOOT_COMPLETED intents change neither the count nor
        // the time.
        if (!this.isBootCompleted(intent)) {
            return;
        }

        this.incrementBootCount();
        Environment2.requireInstance().saveBootTime();
    }
}
