// Stand-in for the support-desk SDK's key-value store (not served by any registry): runs each
// operation on storage and, when the database fails, reopens it once and runs the operation again.
package kvstore;

import android.database.sqlite.SQLiteException;

import java.io.Serializable;
import java.util.Map;
import java.util.function.Supplier;

import logging.Logger;

public abstract class RetryKeyValueSource implements KeyValueStore {
    protected KeyValueStore storage;

    /** Replaces storage with a source over a newly opened database. */
    protected abstract void reopenDatabase();

    private synchronized <T> T retry(Supplier<T> operation) {
        try {
            return operation.get();
        } catch (SQLiteException | IllegalStateException e) {
            // A closed or broken database: a second failure after the reopen goes to the caller.
            Logger.error("RetryKeyValue", "Reopening the database after a failed operation", e);
            reopenDatabase();
            return operation.get();
        }
    }

    @Override
    public Object get(String key) {
        return retry(() -> storage.get(key));
    }

    @Override
    public void put(String key, Serializable value) {
        retry(() -> {
            storage.put(key, value);
            return null;
        });
    }

    @Override
    public void putAll(Map<String, Serializable> values) {
        retry(() -> {
            storage.putAll(values);
            return null;
        });
    }

    @Override
    public void remove(String key) {
        retry(() -> {
            storage.remove(key);
            return null;
        });
    }

    @Override
    public void removeAll() {
        retry(() -> {
            storage.removeAll();
            return null;
        });
    }
}
