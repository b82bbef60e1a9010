/*
 * SQLite-backed source for the retrying key-value base class. The constructor and reopenDatabase
 * each build a fresh open helper and wrap it as the storage the base class reads and writes
 * through.
 */
package app.keyvalue;

import android.content.Context;

import database.KeyValueDbConfig;
import database.KeyValueOpenHelper;
import kvstore.RetryKeyValueSource;
import kvstore.SqliteKeyValueSource;
import logging.Logger;

class KeyValueDbHelper extends RetryKeyValueSource {
    private final Context context;
    private KeyValueOpenHelper database;

    KeyValueDbHelper(Context context) {
        this.context = context;
        this.database = new KeyValueOpenHelper(context, new KeyValueDbConfig());
        this.storage = new SqliteKeyValueSource(database);
    }

    @Override
    protected void reopenDatabase() {
        try {
            if (this.database != null) {
                this.database.close();
            }
        } catch (Exception e) {
            Logger.error("Helpshift_RetryKeyValue", "Error in closing DB", e);
        }
        this.database = new KeyValueOpenHelper(this.context, new KeyValueDbConfig());
        this.storage = new SqliteKeyValueSource(this.database);
    }
}
