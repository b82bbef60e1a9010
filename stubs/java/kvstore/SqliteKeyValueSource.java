// Stand-in for the support-desk SDK's key-value store (not served by any registry): keys and
// Java-serialized values in the SQLite table of a KeyValueOpenHelper.
package kvstore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

import database.KeyValueOpenHelper;

/**
 * Each call asks the helper for a database; get turns a missing row into null and an unreadable
 * blob into an IllegalStateException, which RetryKeyValueSource catches and retries after a
 * reopen. put and putAll overwrite an existing key, and a value that fails to serialize throws
 * IllegalArgumentException.
 */
public class SqliteKeyValueSource implements KeyValueStore {
    private final KeyValueOpenHelper helper;
    private final String table;

    public SqliteKeyValueSource(KeyValueOpenHelper helper) {
        this.helper = helper;
        this.table = helper.config.tableName;
    }

    @Override
    public Object get(String key) {
        try (Cursor cursor = helper.getReadableDatabase().query(table, new String[]{"value"}, "key = ?",
                new String[]{key}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0)))) {
                return in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Unreadable value for " + key, e);
            }
        }
    }

    @Override
    public void put(String key, Serializable value) {
        helper.getWritableDatabase().insertWithOnConflict(table, null, row(key, value),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void putAll(Map<String, Serializable> values) {
        // One transaction: either every entry is stored or none.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<String, Serializable> entry : values.entrySet()) {
                db.insertWithOnConflict(table, null, row(entry.getKey(), entry.getValue()),
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void remove(String key) {
        helper.getWritableDatabase().delete(table, "key = ?", new String[]{key});
    }

    @Override
    public void removeAll() {
        helper.getWritableDatabase().delete(table, null, null);
    }

    private static ContentValues row(String key, Serializable value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalArgumentException("Value for " + key + " is not serializable", e);
        }
        ContentValues row = new ContentValues();
        row.put("key", key);
        row.put("value", bytes.toByteArray());
        return row;
    }
}
