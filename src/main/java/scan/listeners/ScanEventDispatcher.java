/*
 * Fans scan events out to registered listeners, which are kept by identity, so two equal but
 * distinct listeners are both stored. All instance methods synchronize on the dispatcher. Dispatch
 * loops over an array copy, so a listener may add or remove listeners during its callback. A
 * listener that throws is logged, and the rest still run.
 */
package scan.listeners;

import com.bd.android.shared.crash.ICrashReporter;
import com.lantavia.antimalware.falx.events.FalxScanEvent;

import crashreport.CrashLogger;

import java.util.IdentityHashMap;

public final class ScanEventDispatcher {
    /**
     * Static and only ever replaced by a non-null value; it stays null until setCrashReporter is
     * called and is then passed to CrashLogger as it is.
     */
    public static ICrashReporter crashReporter = null;
    /**
     * Maps each listener to itself, keyed by reference, not equals.
     */
    public final IdentityHashMap<ScanEventListener, ScanEventListener> listeners = new IdentityHashMap<>();
    public static ScanEventDispatcher instance = null;

    public ScanEventDispatcher() {
    }

    public static synchronized ScanEventDispatcher getInstance() {
        if (instance == null) {
            instance = new ScanEventDispatcher();
        }

        return instance;
    }

    public static synchronized void setCrashReporter(ICrashReporter reporter) {
        if (reporter != null) {
            crashReporter = reporter;
        }
    }

    public synchronized boolean addListener(ScanEventListener listener) {
        if (listener == null) {
            return false;
        }
        // Returns false for null or for a listener that is already registered.
        return listeners.put(listener, listener) == null;
    }

    public synchronized void dispatchEvent(FalxScanEvent event) {
        for (ScanEventListener listener : listeners.keySet().toArray(new ScanEventListener[0])) {
            try {
                listener.onScanEvent(event);
            } catch (Throwable e) {
                CrashLogger.logException(crashReporter, e, "scan event exception");
            }
        }
    }

    public synchronized boolean removeListener(ScanEventListener listener) {
        return listeners.remove(listener) != null;
    }
}
