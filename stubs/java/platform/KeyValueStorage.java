// Stand-in for the support-desk SDK's platform key-value storage (not served by any registry):
// the typed settings interface the app's SettingsStore implements.
package platform;

import java.io.Serializable;
import java.util.Map;

public interface KeyValueStorage {
    void putSerializable(String key, Serializable value);

    Object getObject(String key);

    void putLong(String key, Long value);

    Long getLong(String key, Long defaultValue);

    void putFloat(String key, Float value);

    Float getFloat(String key, Float defaultValue);

    void putString(String key, String value);

    String getString(String key, String defaultValue);

    String getNullableString(String key);

    Integer getInteger(String key, Integer defaultValue);

    void putBoolean(String key, Boolean value);

    Boolean getBoolean(String key, Boolean defaultValue);

    void putAll(Map<String, Serializable> map);

    void clear();
}
