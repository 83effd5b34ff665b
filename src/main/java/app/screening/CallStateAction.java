package app.screening;

import call.screening.CallInfo;

/**
 * Lets one dispatch loop call onRinging, onOffhook or onIdle through method references.
 */
public interface CallStateAction {
    void dispatch(CallStateListener listener, CallInfo info);
}
