// Stand-in for the support-desk SDK's key-value store (not served by any registry): keeps the
// values of the given keys in memory after their first read or write; other keys always go to
// the source.
package kvstore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CachedKeyValueStore implements KeyValueStore {
    private final KeyValueStore source;
    private final Set<String> cachedKeys;
    // A key mapped to null is known to be absent from the source.
    private final Map<String, Object> cache = new HashMap<>();

    public CachedKeyValueStore(KeyValueStore source, Set<String> cachedKeys) {
        this.source = source;
        this.cachedKeys = new HashSet<>(cachedKeys);
    }

    @Override
    public synchronized Object get(String key) {
        if (!cachedKeys.contains(key)) {
            return source.get(key);
        }
        if (!cache.containsKey(key)) {
            cache.put(key, source.get(key));
        }
        return cache.get(key);
    }

    @Override
    public synchronized void put(String key, Serializable value) {
        source.put(key, value);
        if (cachedKeys.contains(key)) {
            cache.put(key, value);
        }
    }

    @Override
    public synchronized void putAll(Map<String, Serializable> values) {
        source.putAll(values);
        for (Map.Entry<String, Serializable> entry : values.entrySet()) {
            if (cachedKeys.contains(entry.getKey())) {
                cache.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public synchronized void remove(String key) {
        source.remove(key);
        cache.remove(key);
    }

    @Override
    public synchronized void removeAll() {
        source.removeAll();
        cache.clear();
    }
}
