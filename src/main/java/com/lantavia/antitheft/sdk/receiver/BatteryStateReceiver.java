/*
 * Watches battery state broadcasts and uploads the current location once when the charge falls to
 * the critical share of the scale. A saved flag in InternalSettingsManager stops further uploads
 * until the level rises above the threshold and the flag is cleared.
 */
package com.lantavia.antitheft.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.diagnostics.SdkLogger;

import app.antitheft.InternalSettingsManager;

import antitheft.location.LocationUtils;

public class BatteryStateReceiver extends BroadcastReceiver {

    private static final String TAG = "BatteryStateReceiver";
    /**
     * Percentage of the scale at or below which the location is sent.
     */
    private static final int CRITICAL_BATTERY_LEVEL = 23;


    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            SdkLogger.INSTANCE.debugWithTag(TAG, "context/intent is null");
            return;
        }

        int rawLevel = intent.getIntExtra("level", -1);
        int scale = intent.getIntExtra("scale", -1);
        SdkLogger.INSTANCE.verboseWithTag(TAG, "Battery level = " + rawLevel + " scale = " + scale);

        if (rawLevel == -1 || scale == -1) {
            SdkLogger.INSTANCE.debugWithTag(TAG, "rawLevel/scale could not be extracted");
            return;
        }

        // Integer math: scale 100 gives 23, so levels 0 to 23 trigger; scale 255 gives 5865 / 100
        // = 58.
        int batteryBoint = (scale * CRITICAL_BATTERY_LEVEL) / 100;
        if (batteryBoint >= rawLevel) {
            if (!InternalSettingsManager.INSTANCE.getSendLocationEvent()) {
                // The flag is saved before the upload so repeated low-level broadcasts do not
                // upload again; the raw level is passed, not a percentage.
                InternalSettingsManager.INSTANCE.saveSendLocationEvent(true);
                LocationUtils.INSTANCE.uploadCurrentLocationWithBattery(rawLevel);
                SdkLogger.INSTANCE.verboseWithTag("BatteryStateService", "Trying to send location, battery level = " + rawLevel);
            }
        } else {
            SdkLogger.INSTANCE.verboseWithTag(TAG, "Battery level is greater than critical level, no need to send location");
            InternalSettingsManager.INSTANCE.saveSendLocationEvent(false);
        }
    }
}
