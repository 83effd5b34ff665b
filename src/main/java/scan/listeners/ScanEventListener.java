/*
 * Callback that ScanEventDispatcher invokes once for each dispatched scan event.
 */
package scan.listeners;

import com.lantavia.antimalware.falx.events.FalxScanEvent;

public interface ScanEventListener {
    void onScanEvent(FalxScanEvent event);
}
