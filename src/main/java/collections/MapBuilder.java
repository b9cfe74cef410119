package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import tuples.KeyValue;

public final class MapBuilder {
    private MapBuilder() {
    }

    /** A map of the pairs, in their order; a later pair replaces an earlier one with its key. */
    public static <K, V> Map<K, V> of(KeyValue<K, V>[] pairs) {
        Map<K, V> map = new LinkedHashMap<>();
        for (KeyValue<K, V> pair : pairs) {
            map.put(pair.key, pair.value);
        }
        return map;
    }
}
