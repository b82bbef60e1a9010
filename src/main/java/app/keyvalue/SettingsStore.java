/*
 * Typed settings storage built on a CachedKeyValueStore over the SQLite retry source. Every
 * single-key put goes through putValue, where a null value deletes the key instead of storing it.
 * Each typed getter returns the caller's default, or null, when the key is absent, and otherwise
 * casts the stored object to the requested type.
 */
package app.keyvalue;

import android.content.Context;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kvstore.CachedKeyValueStore;
import kvstore.KeyValueStore;
import platform.KeyValueStorage;

public class SettingsStore implements KeyValueStorage {
    /**
     * Set once in the constructor; every method here delegates to this one store.
     */
    private KeyValueStore store;

    public SettingsStore(Context context) {
        KeyValueDbHelper dbHelper = new KeyValueDbHelper(context);
        // The database helper is created before the cached store because the cached store wraps it
        // together with the fixed key set.
        store = new CachedKeyValueStore(dbHelper, buildKnownKeys());
    }


    /**
     * A new HashSet on each call, filled from the fixed list of setting names handed to the cached
     * store; repeated names would collapse into one entry.
     */
    private Set<String> buildKnownKeys() {
        return new HashSet<>(Arrays.asList("sdkLanguage", "disableInAppConversation", "debugLogLimit", "enableTypingIndicatorAgent", "enableTypingIndicator", "fullPrivacy", "showConversationInfoScreen", "runtimeVersion", "sdkType", "disableAppLaunchEvent", "pluginVersion", "profileFormEnable", "requireNameAndEmail", "requireEmail", "hideNameAndEmail", "gotoConversationAfterContactUs", "showSearchOnNewConversation", "supportNotificationChannelId", "notificationIconId", "notificationLargeIconId", "app_reviewed", "defaultFallbackLanguageEnable", "conversationGreetingMessage", "conversationalIssueFiling", "showConversationResolutionQuestion", "showConversationResolutionQuestionAgent", "allowUserAttachments", "server_time_delta", "disableHelpshiftBrandingAgent", "disableHelpshiftBranding", "periodicReviewEnabled", "periodicReviewInterval", "periodicReviewType", "customerSatisfactionSurvey", "showConversationHistoryAgent", "enableDefaultConversationalFiling", "avatarTemplateUrl", "headerImageLocalPath", "agentFallbackImageLocalPath", "botFallbackImageLocalPath", "headerText"));
    }

    /**
     * Null means delete, so putString("headerText", null) removes the key and a later
     * getString("headerText", "x") returns "x".
     */
    private void putValue(String key, Serializable value) {
        if (value == null) {
            store.remove(key);
        } else {
            store.put(key, value);
        }
    }

    @Override
    public void putSerializable(String key, Serializable value) {
        putValue(key, value);
    }

    @Override
    public Object getObject(String key) {
        return store.get(key);
    }

    @Override
    public void putLong(String key, Long value) {
        putValue(key, value);
    }

    @Override
    public void clear() {
        store.removeAll();
    }

    /**
     * The map goes straight to the store, so the null-means-remove rule of single puts is not
     * applied here.
     */
    @Override
    public void putAll(Map<String, Serializable> map) {
        store.putAll(map);
    }

    @Override
    public Long getLong(String key, Long defaultValue) {
        // A missing key gives defaultValue, but a value stored under another type fails the cast:
        // an Integer 5 stored by an earlier write throws ClassCastException here rather than
        // becoming 5L.
        Object value = store.get(key);
        if (value == null) {
            return defaultValue;
        }
        return (Long) value;
    }

    @Override
    public Float getFloat(String key, Float defaultValue) {
        Object value = store.get(key);
        if (value == null) {
            return defaultValue;
        }
        // As with the other getters, only an exact Float passes this cast; a Double under the same
        // key throws.
        return (Float) value;
    }

    @Override
    public void putString(String key, String value) {
        putValue(key, value);
    }

    @Override
    public String getString(String key, String defaultValue) {
        Object value = store.get(key);
        if (value == null) {
            return defaultValue;
        }
        return (String) value;
    }

    @Override
    public Integer getInteger(String key, Integer defaultValue) {
        Object value = store.get(key);
        if (value == null) {
            return defaultValue;
        }
        return (Integer) value;
    }

    /**
     * Same lookup as getString with a null default, so absent and removed keys both return null.
     */
    @Override
    public String getNullableString(String key) {
        Object value = store.get(key);
        if (value == null) {
            return null;
        }
        return (String) value;
    }

    @Override
    public void putBoolean(String key, Boolean value) {
        putValue(key, value);
    }

    @Override
    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = store.get(key);
        if (value == null) {
            return defaultValue;
        }
        return (Boolean) value;
    }

    @Override
    public void putFloat(String key, Float value) {
        putValue(key, value);
    }
}
