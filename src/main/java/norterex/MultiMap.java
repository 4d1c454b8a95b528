/*
 * Groups values under keys, keeping keys and each key's values in insertion order and dropping
 * duplicate values for a key.
 */
package norterex;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map from a key to an ordered set of values.
 */
public final class MultiMap<K, V> {

    private final Map<K, Set<V>> map = new LinkedHashMap<>();

    public static <K, V> MultiMap<K, V> create() {
        return new MultiMap<>();
    }

    public void put(K key, V value) {
        map.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value);
    }

    public void put(K key, Collection<? extends V> values) {
        for (V value : values) {
            put(key, value);
        }
    }

    public Set<V> get(K key) {
        Set<V> values = map.get(key);
        // An unknown key gives an empty set, never null; the returned set is a read-only view that
        // reflects later puts for that key.
        return values == null ? Collections.emptySet() : Collections.unmodifiableSet(values);
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    /**
     * Returns the backing map's own key set, not a copy.
     */
    public Set<K> keys() {
        return map.keySet();
    }

    public void remove(K key) {
        map.remove(key);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }
}
