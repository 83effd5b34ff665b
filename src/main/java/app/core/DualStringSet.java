/*
 * Collects strings into two separate insertion-ordered sets, one for keys and one for values,
 * filled together by add and addPair.
 */
package app.core;

import java.util.HashSet;
import java.util.LinkedHashSet;

public class DualStringSet {

    public final LinkedHashSet<String> keys = new LinkedHashSet<>();
    public final LinkedHashSet<String> values = new LinkedHashSet<>();

    public void add(String value) {
        addPair(value, value);
    }

    /**
     * Each set drops its own duplicates, so the two sizes can differ: adding ("a","x") then
     * ("b","x") gives two keys but one value.
     */
    public void addPair(String key, String value) {
        this.keys.add(key);
        this.values.add(value);
    }

    public HashSet<String> getValues() {
        return this.values;
    }

    public HashSet<String> getKeys() {
        return this.keys;
    }
}
