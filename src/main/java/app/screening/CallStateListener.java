package app.screening;

import androidx.annotation.NonNull;

import call.screening.CallInfo;

/**
 * CallMonitor reports exceptions thrown here; the remaining listeners still run.
 */
public interface CallStateListener {
    void onOffhook(@NonNull CallInfo callInfo);

    void onRinging(@NonNull CallInfo callInfo);

    void onIdle(@NonNull CallInfo callInfo);
}
