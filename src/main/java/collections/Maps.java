package collections;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import tuples.KeyValue;

public final class Maps {
    private Maps() {
    }

    public static Map<Object, Object> singleEntryMap(KeyValue entry) {
        return Collections.singletonMap(entry.key, entry.value);
    }

    /** Keeps the entries in the given order; a later entry with the same key replaces the earlier value. */
    public static Map<Object, Object> mapOf(KeyValue[] entries) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (KeyValue entry : entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }
}
