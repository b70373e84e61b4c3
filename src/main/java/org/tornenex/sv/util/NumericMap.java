package org.tornenex.sv.util;

import java.util.Map;

/**
 * Helpers for maps whose values are running numeric totals.
 */
public class NumericMap {

    private NumericMap() {
    }

    /**
     * Adds value to the total of key (a missing key counts as 0).
     * Integer and Long totals stay integral; any other value makes the total a Double.
     */
    @SuppressWarnings("unchecked")
    public static <K, V extends Number> void add(Map<K,V> map, K key, V value) {
        V total = map.get(key);
        map.put(key, (total == null) ? value : (V) sum(total, value));
    }

    /**
     * Adds each value of source to the total of its key in map.
     */
    public static <K, V extends Number> void addAll(Map<K,V> map, Map<K,? extends V> source) {
        for (Map.Entry<K,? extends V> entry : source.entrySet()) {
            add(map, entry.getKey(), entry.getValue());
        }
    }

    private static Number sum(Number a, Number b) {
        if (a instanceof Integer && b instanceof Integer) {
            return a.intValue() + b.intValue();
        }
        if ((a instanceof Integer || a instanceof Long) && (b instanceof Integer || b instanceof Long)) {
            return a.longValue() + b.longValue();
        }
        return a.doubleValue() + b.doubleValue();
    }
}
