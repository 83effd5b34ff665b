package app.events2;

import androidx.annotation.NonNull;

import com.lantavia.lambada.cs.CleanState;

import app.cyvaro.CyvaRoConfig;
import app.context.AppContext;
import app.core.QueueProcessor;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;
import storage.EventDatabase;
import storage.InitStateDatabase;
import storage.StoredEntry;
import tracker.ScanRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event manager works as follows:
 * 1. events are enqueued into a queue that is processed
 * by the EventProcessor#process call
 * 2. some events are deduplicated
 * 3. events are transformed into CachedEvents
 * 4. if the event has a package name, its clean state is checked
 * 5. events that pass are written into the local DB
 */
public class EventCache {
    /**
     * Keys stripped from the top level before an init-state snapshot is compared or stored. Two
     * snapshots that differ only in these fields therefore count as the same state.
     */
    public static final HashSet<String> topLevelExtraKeys = new HashSet<>(Arrays.asList(
            EventKey.LONG_TIMESTAMP.getExtraName(),
            EventKey.LONG_REAL_TIME.getExtraName(),
            EventKey.LONG_BOOT.getExtraName(),
            EventKey.BOOLEAN_INIT_STATE.getExtraName(),
            EventKey.BOOLEAN_APP_WHITELISTED.getExtraName(),
            EventKey.STRING_MD5.getExtraName(),
            EventKey.STRING_DEX_MD5.getExtraName(),
            EventKey.ARRAY_CERTIFICATES.getExtraName(),
            EventKey.STRING_UUID.getExtraName(),
            EventKey.STRING_INSTALL_SOURCE_MD5.getExtraName()
    ));
    /**
     * Keys stripped from the nested JSON_EXTRAS object, for the same comparison.
     */
    public static final HashSet<String> legacyExtraKeys = new HashSet<>(Arrays.asList(
            EventKey.STRING_INSTALL_SOURCE_MD5_LEGACY.getExtraName(),
            EventKey.STRING_INSTALL_SOURCE_LEGACY.getExtraName(),
            EventKey.ARRAY_PERMISSIONS.getExtraName()
    ));

    /**
     * Static entry point used by the processor thread; it only forwards to storeEvent, so the
     * filtering rules all live there.
     */
    public static void processEvent(EventCache cache, AppSnapshot event) {
        cache.storeEvent(event);
    }

    /**
     * Immutable pair of type and extras. The extras object itself is still a mutable JSONObject
     * and is what gets inserted into the event database.
     */
    public static class CachedEvent {
        @NonNull
        public final EventType type;
        @NonNull
        public final JSONObject extras;

        @NonNull
        public final EventType getType() {
            return type;
        }

        @NonNull
        public final JSONObject getExtras() {
            return extras;
        }

        public CachedEvent(@NonNull EventType type, @NonNull JSONObject extras) {
            this.type = type;
            this.extras = extras;
        }
    }

    public final ConcurrentLinkedQueue<CachedEvent> pendingEvents = new ConcurrentLinkedQueue<>();

    public final EventDatabase database;
    public final CyvaRoConfig policy;
    public final AppContext context;
    public final InitStateDatabase eventStore;

    /**
     * Drains queued snapshots on the processor's own thread, so storeEvent runs there and not on
     * the caller of enqueue.
     */
    public class EventProcessor extends QueueProcessor<AppSnapshot> {
        public EventProcessor(@NonNull AppContext context) {
            super(context, "EventProcessor", false,
                    50000, 120);
        }

        @Override
        public void process(AppContext context, AppSnapshot message) {
            processEvent(EventCache.this, message);
        }
    }

    public final EventProcessor processor;
    public final ExceptionReporter errorReporter = ExceptionReporter.getInstance();
    public final LmbLogger logger = LmbLogger.getInstance();
    public final String tag = logger.getTag(this);

    /**
     * create a new event cache
     *
     * @param context - the app context where this is created
     * @param policy  - the policy the events in this cache apply to
     */
    public EventCache(@NonNull AppContext context, @NonNull CyvaRoConfig policy) {
        this.context = context;
        this.policy = policy;
        this.database = EventDatabase.getInstance(context);
        this.eventStore = InitStateDatabase.getInstance(context);
        this.processor = new EventProcessor(context);
    }

    /**
     * push an event to be inserted into the cache, if it meets the
     * standard criteria
     *
     * @param event - event to be pushed
     */
    public synchronized void enqueue(AppSnapshot event) {
        processor.offer(event);
    }

    /**
     * Order matters here. The cheap dedup check runs before the policy and clean-state lookups,
     * and a null from toCachedEvent means the event was filtered out.
     */
    public final void storeEvent(AppSnapshot event) {
        if (null == event)
            return;

        if (isDuplicate(event)) {
            logger.debug(tag, "Event already found in cache. Will drop "
                    + event.getType());
            return;
        }

        if (policy.isBlacklisted(event)) {
            logger.debug(tag, "Event not interesting enough. Will drop " + event.getType());
            return;
        }

        CachedEvent cachedEvent = toCachedEvent(event);
        if (null == cachedEvent)
            return;

        // For events that are not foreground-skip events, queued pending events are flushed first,
        // so they reach the database ahead of this one. For skip events they stay queued.
        if (!policy.isFgSkipEvent(cachedEvent.getType())) {
            // store pending events
            Iterator<CachedEvent> itr = pendingEvents.iterator();
            while (itr.hasNext()) {
                CachedEvent pending = itr.next();
                itr.remove();
                if (null != pending)
                    writeToDb(pending);
            }
        }

        writeToDb(cachedEvent);
    }

    public final void writeToDb(@NonNull CachedEvent cachedEvent) {
        logger.debug(tag, String.format("inserting event %s into local db",
                cachedEvent.getType()));

        database.addEntry(cachedEvent.getExtras());
    }

    /**
     * Returns null when the event should be dropped. Infected-scan events skip the clean-state
     * lookup, so they pass straight to the init-state check. A null package state also keeps the
     * event.
     */
    public final CachedEvent toCachedEvent(@NonNull AppSnapshot event) {
        String packageName = event.getPackageName();
        JSONObject json = event.toJson(context);
        if (null != packageName) {
            CleanState cleanState = CleanState.getInstance(context);
            ScanRecord packageState = null;
            if (!event.getType().equals(EventType.LMB_FALX_INFECTED_SCAN))
                packageState = cleanState
                        .lookupEntry(packageName, true,
                                !event.isInitState());
            if (null != packageState) {
                if (policy.isWhitelisted(event)) {
                    // whitelisted events are kept regardless of the package state
                } else if (policy.isCleanStateEnabled()) {
                    if (!packageState.isFresh()) {
                        // if package not fresh, drop it
                        return null;
                    }
                } else if (packageState.isClean()) {
                    return null;
                }
            }


        }

        // This must stay last. isStateUnchanged also records the new state, so an event dropped by
        // an earlier rule never updates the init-state store.
        if ((event.isInitState() ||
                event.getType().equals(EventType.LMB_GLOBAL_APP_INSTALL)
        )) {
            if (isStateUnchanged(event, json)) {
                logger.verbose(tag, String.format("dropping event (initial state unchanged since last init): %s", event.getType()));
                return null;
            }
        }

        return new CachedEvent(event.getType(), json);
    }

    // used to hold the timestamps of events we've seen to know if we should drop one or not
    public final LinkedHashMap<Integer, Long> recentEvents = new LinkedHashMap<>(1000);
    public final int maxSize = 500;
    public final long dedupWindowMillis = 10000L;

    /**
     * Only events the policy marks as ignored are deduplicated. Everything else returns false
     * without being recorded.
     */
    public final synchronized boolean isDuplicate(AppSnapshot event) {

        if (!policy.isIgnored(event))
            return false;
        else {
            // When the map holds more than 500 keys, the 50 oldest-inserted keys (maxSize / 10)
            // are evicted. For example, 501 entries drop to 451 before this event is added.
            if (recentEvents.size() > maxSize) {
                int i = 0;
                for (Iterator<Integer> it = recentEvents.keySet().iterator(); it.hasNext() && i++ < maxSize / 10; ) {
                    it.next();
                    it.remove();
                }
            }

            // Keyed by hashCode, so distinct events with equal hashes also collide. A duplicate
            // does not refresh the stored timestamp, so the 10 s window counts from the last kept
            // occurrence. An earlier timestamp also gives a difference within the window.
            Long timestamp = recentEvents.get(event.hashCode());
            if (null != timestamp && event.getTimestamp() - timestamp <= dedupWindowMillis) {
                return true;
            }
            // Re-putting an existing key keeps its original insertion position, so eviction order
            // follows first insertion.
            recentEvents.put(event.hashCode(), event.getTimestamp());
        }

        return false;
    }

    @NonNull
    public final LinkedHashMap<String, Object> copyWithout(@NonNull JSONObject extras, @NonNull HashSet<String> keysToRemove) {
        LinkedHashMap<String, Object> reordered = new LinkedHashMap<>();
        ArrayList<String> sortedKeys = new ArrayList<>();
        for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
            String s = it.next();
            if (!keysToRemove.contains(s))
                sortedKeys.add(s);
        }
        Collections.sort(sortedKeys);
        for (String key : sortedKeys) {
            try {
                reordered.put(key, extras.get(key));
            } catch (JSONException e) {
                errorReporter.handleException(e);
            }
        }
        return reordered;
    }

    /**
     * split extras into a top-level set, with legacy extras groups
     * in a JSON_EXTRAS common extra
     */
    @NonNull
    public final JSONObject splitExtras(@NonNull JSONObject extras) {
        JSONObject legacyExtras = null;
        try {
            JSONObject legacyContainer = extras.getJSONObject(EventKey.JSON_EXTRAS.getExtraName());
            legacyExtras = new JSONObject(copyWithout(legacyContainer, legacyExtraKeys));
            extras.remove(EventKey.JSON_EXTRAS.getExtraName());
        } catch (JSONException ignored) {
        }

        JSONObject topLevelExtras = new JSONObject(copyWithout(extras, topLevelExtraKeys));
        try {
            if (legacyExtras != null) {
                topLevelExtras.put(EventKey.JSON_EXTRAS.getExtraName(), legacyExtras);
            }
        } catch (JSONException e) {
            errorReporter.handleException(e);
        }
        return topLevelExtras;
    }

    /**
     * Returns true only when the store already holds an identical split snapshot. Otherwise it
     * replaces the old entry and returns false. If containsEntry throws, the state is treated as
     * changed.
     */
    public final boolean isStateUnchanged(AppSnapshot event, JSONObject extras) {
        boolean hasChanged = true;
        JSONObject jsonExtras = null;
        try {
            // Deep copy via toString, so splitExtras does not strip keys from the json kept in the
            // CachedEvent.
            jsonExtras = new JSONObject(extras.toString());
        } catch (JSONException e) {
            // can't fail
            errorReporter.handleException(e);
        }
        if (null != jsonExtras) {
            jsonExtras = splitExtras(jsonExtras);
            boolean needsUpdate = true;
            try {
                needsUpdate = !eventStore.containsEntry(jsonExtras);
            } catch (Exception e) {
                errorReporter.handleException(e);
            }

            if (!needsUpdate)
                return true;

            ArrayList<StoredEntry> publicEntries = eventStore
                    .getEntriesById(event.getType().getIntId());
            if (null != publicEntries) {
                // find old record in DB so we can delete it
                String packageName = null;
                try {
                    packageName = jsonExtras.getString(EventKey.STRING_PACKAGE_NAME.getExtraName());
                } catch (JSONException ignored) {
                }
                // With a package name, at most one stored entry of this type with the same package
                // is deleted. Without one, the first stored entry of the type is deleted.
                if (null != packageName) {
                    for (StoredEntry storedEntry : publicEntries) {
                        String storedPackageName;
                        try {
                            storedPackageName = storedEntry.json.getString(EventKey.STRING_PACKAGE_NAME.getExtraName());
                        } catch (Exception ignored) {
                            continue;
                        }
                        if (packageName.equals(storedPackageName)) {
                            eventStore.deleteEntries(Collections.<String>singletonList(
                                    storedEntry.entryId));
                            break;
                        }
                    }
                } else {
                    eventStore.deleteEntries(Collections.<String>singletonList(
                            publicEntries.get(0).entryId));
                }
            }

            // store our new event
            eventStore.addEntry(jsonExtras);
        }

        return !hasChanged;
    }
}
