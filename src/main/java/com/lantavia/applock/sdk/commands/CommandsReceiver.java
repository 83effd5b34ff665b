package com.lantavia.applock.sdk.commands;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import logging.AppLockLog;

import applockcommands.CommandProcessor;

import kotlin.jvm.internal.Intrinsics;

/**
 * Broadcast receiver for commands.
 *
 */
public final class CommandsReceiver extends BroadcastReceiver {

    // BEGIN region Overrides

    /**
     * Receives a broadcast to process commands.
     *
     * @param context the context used to process the intent
     * @param intent  the broadcast intent
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The ternary lets this log line run safely even when the intent is null, which is checked
        // only afterwards.
        AppLockLog.INSTANCE.log(
                "AppLock CommandsReceiver start command action=" + ((intent != null) ? intent.getAction() : null));

        if (context == null || intent == null) {
            return;
        }

        if (Intrinsics.areEqual(intent.getAction(), "com.lantavia.applock.sdk.SEND_COMMAND")) {
            // A new CommandProcessor is created for each matching broadcast.
            new CommandProcessor().process();
        }
    }

    // END region Overrides

}
