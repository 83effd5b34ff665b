package com.lantavia.lambada.shared.phone;

import android.telecom.Call;
import android.telecom.CallScreeningService;

import androidx.annotation.NonNull;

import app.support2.Bootstrap;
import app.screening.CallMonitor;

/**
 * Passes screened calls to the CallMonitor singleton, which holds a reference to this service
 * while it exists.
 */
public class ScreeningService extends CallScreeningService {
    public final CallMonitor screeningHandler = CallMonitor.getInstance();

    @Override
    public void onCreate() {
        super.onCreate();

        Bootstrap.start(this);

        screeningHandler.setScreeningService(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared on destroy so the monitor stops using a destroyed service.
        screeningHandler.setScreeningService(null);
    }

    @Override
    public void onScreenCall(@NonNull Call.Details details) {
        screeningHandler.onCallAdded(details);
    }
}
