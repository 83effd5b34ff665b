/*
 * Captures an accessibility event's scalar fields and text at construction. When a root node is
 * available or fetched from the active window, it wraps that root in an AccessibilityNodeWrapper,
 * whose subtree is collected only if the package is trusted. A missing root can be fetched later
 * through getLazyNode when info was requested. Whether the package is known is computed lazily
 * from Environment2 on first query.
 */
package app.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.context.AppContext;
import app.core.Environment2;

import accessibility.rules.DetectorRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class EventSnapshot {
    public final long windowId;
    public final int eventType;
    public final long sourceId;
    public final long timestamp;
    @NonNull
    public final String packageName;
    @NonNull
    public final String className;
    public final boolean infoRequested;
    public final boolean trusted;
    public AccessibilityNodeWrapper rootNode = null;
    public AccessibilityNodeWrapper lazyNode = null;
    @NonNull
    public final List<CharSequence> text;
    /**
     * Null until isKnownPackage first runs; the constructor's knownPackage argument does not set
     * it and only affects trusted.
     */
    public Boolean knownPackage = null;

    /** Kořenový uzel aktivního okna služby, nebo null. */
    @Nullable
    public final AccessibilityNodeInfo fetchRootInfo(AccessibilityService svc) {
        return svc.getRootInActiveWindow();
    }

    /**
     * @param rootInfoNow     Kořenový uzel události, může být null
     * @param infoRequested   Zda se má chybějící kořenový uzel získat přes fetchRootInfo
     * @param knownPackage    Nastaví příznak trusted bez dotazu na DetectorRegistry
     */
    public EventSnapshot(

            long timestamp,

            // Z události se přebírá jen její text
            @Nullable AccessibilityEvent eventStatic,

            @Nullable AccessibilityNodeInfo rootInfoNow,

            @NonNull String packageName,
            @NonNull String className,

            int eventType,

            long windowId,
            long sourceViewId,

            @NonNull AccessibilityService svc,

            boolean infoRequested,
            boolean knownPackage

    ) {
        Objects.requireNonNull(svc);
        Objects.requireNonNull(packageName);
        Objects.requireNonNull(className);

        this.timestamp = timestamp;
        this.eventType = eventType;
        this.windowId = windowId;
        this.sourceId = sourceViewId;
        this.packageName = packageName;
        this.className = className;
        this.infoRequested = infoRequested;
        // trusted decides whether wrapping the root walks the whole tree, so it is set before any
        // wrapper below is built.
        this.trusted = knownPackage
                || DetectorRegistry.isPackageMonitored(AppContext.requireInstance(), packageName);

        boolean didLazyFetch = false;
        AccessibilityNodeInfo effectiveRoot = rootInfoNow;
        // The active window is queried only when no root came with the event and fetching was
        // requested; a null fetch leaves didLazyFetch false.
        if (effectiveRoot == null && infoRequested) {
            effectiveRoot = fetchRootInfo(svc);
            if (effectiveRoot != null) {
                didLazyFetch = true;
            }
        }

        if (eventStatic != null) {
            // Copied into a new list so the snapshot's text no longer depends on the event object.
            this.text = new ArrayList<>(eventStatic.getText());
        } else {
            this.text = new ArrayList<>();
        }

        // Without a root, both rootNode and lazyNode stay null; getLazyNode may still fill
        // lazyNode later.
        if (effectiveRoot == null) return;

        if (didLazyFetch) {
            this.lazyNode = new AccessibilityNodeWrapper(effectiveRoot, trusted);
        }

        // When the root was fetched here, rootNode and lazyNode are the same wrapper, so the tree
        // is collected only once.
        if (didLazyFetch) {
            this.rootNode = lazyNode;
        } else {
            this.rootNode = new AccessibilityNodeWrapper(effectiveRoot, trusted);
        }
    }

    @NonNull
    public String getClassName() {
        return className;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getEventType() {
        return eventType;
    }

    @NonNull
    public String getPackageName() {
        return packageName;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getWindowId() {
        return windowId;
    }

    public synchronized AccessibilityNodeWrapper getLazyNode(AccessibilityService svc) {
        // Returns the cached wrapper, or null without querying when info was not requested; a
        // failed fetch leaves lazyNode null, so the next call retries.
        if (lazyNode != null || !infoRequested) return lazyNode;

        AccessibilityNodeInfo info = fetchRootInfo(svc);
        if (info != null) {
            lazyNode = new AccessibilityNodeWrapper(info, trusted);
        }
        return lazyNode;
    }

    public AccessibilityNodeWrapper getRootNode() {
        return rootNode;
    }

    public List<CharSequence> getText() {
        return text;
    }

    public boolean isInfoRequested() {
        return infoRequested;
    }


    /**
     * Vrátí příznak pro balíček události podle Environment2.
     * Zjišťuje se líně při prvním volání.
     */
    public boolean isKnownPackage() {
        if (knownPackage == null) {
            Environment2 env = Environment2.requireInstance();
            knownPackage = env.isCurrentPackage(packageName);
        }
        return knownPackage;
    }


    @Override
    @NonNull
    public String toString() {
        return "";
    }

}
