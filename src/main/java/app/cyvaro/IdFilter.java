package app.cyvaro;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import app.events2.EventType;

/**
 * An activation state from the control stage ("min" / "max"): the event types monitors may
 * report, given as a JSON array of event type names or int ids.
 */
public final class IdFilter {
    @NonNull
    private final Set<EventType> types;

    private IdFilter(@NonNull Set<EventType> types) {
        this.types = types;
    }

    @NonNull
    public static IdFilter empty() {
        return new IdFilter(Collections.<EventType>emptySet());
    }

    /**
     * @throws JSONException when an entry names no event type
     */
    @NonNull
    public static IdFilter of(@NonNull JSONArray array) throws JSONException {
        Set<EventType> types = EnumSet.noneOf(EventType.class);
        for (int i = 0; i < array.length(); i++) {
            Object entry = array.get(i);
            String name = entry instanceof Number ? EventType.intIdToString(((Number) entry).intValue()) : entry.toString();
            if (name == null) {
                throw new JSONException("Unknown event id " + entry);
            }
            try {
                types.add(EventType.valueOf(name));
            } catch (IllegalArgumentException e) {
                throw new JSONException("Unknown event " + name);
            }
        }
        return new IdFilter(types);
    }

    /**
     * A missing or unreadable stored state gives the empty filter.
     */
    @NonNull
    public static IdFilter parse(@Nullable String json) {
        if (json == null) {
            return empty();
        }
        try {
            return of(new JSONArray(json));
        } catch (JSONException e) {
            return empty();
        }
    }

    public boolean isEmpty() {
        return types.isEmpty();
    }

    public boolean matches(@NonNull EventType type) {
        return types.contains(type);
    }

    @NonNull
    public Set<EventType> filter(@NonNull Set<EventType> requested) {
        Set<EventType> result = new HashSet<>(requested);
        result.retainAll(types);
        return result;
    }

    /**
     * @return one bit per event category (the high byte of the int id) the filter lets through
     */
    public long getValue() {
        long value = 0;
        for (EventType type : types) {
            value |= 1L << ((type.getIntId() >> 8) & 63);
        }
        return value;
    }
}
