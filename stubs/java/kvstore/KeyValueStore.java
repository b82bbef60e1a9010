// Stand-in for the support-desk SDK's key-value store (not served by any registry): the
// operations shared by the SQLite source, the retrying source and the cache.
package kvstore;

import java.io.Serializable;
import java.util.Map;

public interface KeyValueStore {
    Object get(String key);

    void put(String key, Serializable value);

    void putAll(Map<String, Serializable> values);

    void remove(String key);

    void removeAll();
}
