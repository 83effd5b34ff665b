package app.screen;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import accessibility.handlers.HandleResult;
import accessibility.handlers.HandlerEvent;
import accessibility.handlers.ThrottledHandler;
import accessibility2.NodeEventListener;
import app.accessibility.EventSnapshot;
import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.monitor.AccessibilityFeature;

/**
 * The listener the accessibility monitor feeds: it turns each event into an {@link EventSnapshot}
 * and runs the ready detection handlers that accept its package, in registry order, handing the
 * events they build to the accessibility feature. A handler returning status 1 ends the run for
 * that event. Snapshots are taken on the caller's thread; handlers run on one worker thread.
 */
public class ServiceWatcher implements NodeEventListener {
    @NonNull
    public final AppContext context;
    @NonNull
    public final AccessibilityFeature feature;
    public final Map<ThrottledHandler, ForegroundTracker> trackers = new ConcurrentHashMap<>();
    @Nullable
    public ExecutorService worker;

    public ServiceWatcher(@NonNull AppContext context, @NonNull AccessibilityFeature feature) {
        this.context = context;
        this.feature = feature;
    }

    public synchronized void start() {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor();
        }
    }

    public synchronized void stop() {
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
        trackers.clear();
    }

    @Override
    public void onPackageChanged(@NonNull String packageName) {
        for (ForegroundTracker tracker : trackers.values()) {
            tracker.reset();
        }
    }

    @Override
    public void onNodeEvent(@NonNull AccessibilityService service, @NonNull String packageName,
                            @NonNull String className, @NonNull AccessibilityEvent event,
                            AccessibilityNodeInfo sourceNode, boolean trackedAppChanged) {
        final List<ThrottledHandler> handlers = feature.getHandlers();
        boolean any = false;
        boolean rootRequested = false;
        for (ThrottledHandler handler : handlers) {
            if (handler.isReady() && handler.accepts(packageName)) {
                any = true;
                rootRequested |= handler.needsRootNode();
            }
        }
        if (!any) {
            return;
        }

        // The window root is fetched when the foreground app just changed or a handler needs it.
        final EventSnapshot snapshot = new EventSnapshot(System.currentTimeMillis(), event,
                sourceNode, packageName, className, event.getEventType(),
                event.getWindowId(), sourceNode != null ? sourceNode.hashCode() : -1L,
                service, trackedAppChanged || rootRequested, false);

        // Window state is read now, while the windows still match the event.
        boolean keyboard = false;
        int nodeType = -1;
        final Set<String> overlayPackages = new HashSet<>();
        try {
            for (AccessibilityWindowInfo window : service.getWindows()) {
                final int type = window.getType();
                if (type == AccessibilityWindowInfo.TYPE_INPUT_METHOD) {
                    keyboard = true;
                }
                if (window.getId() == event.getWindowId()) {
                    nodeType = type;
                }
                if (type == AccessibilityWindowInfo.TYPE_SYSTEM) {
                    final AccessibilityNodeInfo root = window.getRoot();
                    if (root != null && root.getPackageName() != null) {
                        overlayPackages.add(root.getPackageName().toString());
                    }
                }
            }
        } catch (RuntimeException ex) {
            ExceptionReporter.getInstance().handleException(ex);
        }
        final boolean focused = sourceNode != null && sourceNode.isFocused();
        final boolean hasKeyboard = keyboard;
        final int windowType = nodeType;

        final Runnable run = () -> runHandlers(service, snapshot, handlers,
                hasKeyboard, focused, windowType, overlayPackages);
        final ExecutorService executor = worker;
        if (executor != null) {
            try {
                executor.execute(run);
            } catch (RuntimeException ex) {
                // stopped meanwhile
            }
        }
    }

    public void runHandlers(@NonNull AccessibilityService service, @NonNull EventSnapshot snapshot,
                            @NonNull List<ThrottledHandler> handlers, boolean keyboard,
                            boolean focused, int windowType, @NonNull Set<String> overlayPackages) {
        for (ThrottledHandler handler : handlers) {
            if (!handler.isReady() || !handler.accepts(snapshot.getPackageName())) {
                continue;
            }
            ForegroundTracker tracker = trackers.get(handler);
            if (tracker == null) {
                tracker = new ForegroundTracker();
                trackers.put(handler, tracker);
            }
            tracker.setWindowState(keyboard, focused, windowType, overlayPackages);
            try {
                final HandleResult result = handler.process(tracker, service, snapshot);
                final HandlerEvent handlerEvent = result.getEvent();
                if (handlerEvent != null && handler.shouldReport(handlerEvent)) {
                    feature.dispatchEvent(handlerEvent);
                }
                if (result.isConsumed()) {
                    break;
                }
            } catch (Exception ex) {
                ExceptionReporter.getInstance().handleException(ex);
            }
        }
    }
}
