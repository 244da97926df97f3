package me.zenlario;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A map that collects every value added under a key, in the order they were added.
 */
public class ListMap<K, V> {

    private Map<K, List<V>> map = new HashMap<K, List<V>>();

    public void add(K key, V value) {
        List<V> values = map.get(key);
        if(values == null) {
            values = new ArrayList<V>();
            map.put(key, values);
        }
        values.add(value);
    }

    public List<V> get(K key) {
        return map.get(key);
    }
}
