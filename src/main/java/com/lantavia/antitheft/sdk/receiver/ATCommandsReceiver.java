/*
 * Receives a broadcast carrying a remote device command, checks that the intent has an action and
 * that a user is logged in, then turns the extras into a command. Only the locate, wipe, lock and
 * message commands are queued for BDIntentService. Any other command name, and any other action,
 * is dropped without a log line.
 */
package com.lantavia.antitheft.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lantavia.antitheft.sdk.BDIntentService;

import commands.BdCommand;
import commands.BdCommandHandler;

import app.diagnostics.SdkLogger;

import connect.login.ConnectHelper;

public class ATCommandsReceiver extends BroadcastReceiver {
    private static final String TAG = "ATCommandsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            String str = TAG;
            SdkLogger.INSTANCE.debugWithTag(str, "onReceive context/intent is null");
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            String str2 = TAG;
            SdkLogger.INSTANCE.debugWithTag(str2, "onReceive action is null");
        } else if (!ConnectHelper.isLoggedIn()) {
            String str3 = TAG;
            SdkLogger.INSTANCE.debugWithTag(str3, "onReceive is not logged in");
        } else if (action.equals("com.lantavia.fcm.intent.RECEIVE")) {
            Bundle extras = intent.getExtras();
            BdCommand command = BdCommandHandler.fromBundle(extras);
            if (command == null) {
                SdkLogger.INSTANCE.debugWithTag(TAG, "onReceive command is null");
            } else if (command.getName().equals("device_locate") || command.getName().equals("device_wipe") || command.getName().equals("device_lock") || command.getName().equals("device_message")) {
                Intent intent2 = new Intent(context, BDIntentService.class);
                intent2.setAction("antitheft.command.intent.action");
                // The whole original extras bundle is forwarded under "command", not the parsed
                // BdCommand object.
                intent2.putExtra("command", extras);
                BDIntentService.enqueueWork(context, intent2);
            }
        }
    }
}
