package com.lantavia.antitheft.sdk.commands;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import antitheftcommands.CommandDispatcher;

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
        // Logs even when the context is null, before any check.
        Log.d("DebugTest" , "Received start command");
        if (context != null) {
            // The intent is never inspected, so any broadcast with a non-null context starts a
            // fresh dispatch.
            new CommandDispatcher().dispatch();
        }
    }

    // END region Overrides

}
