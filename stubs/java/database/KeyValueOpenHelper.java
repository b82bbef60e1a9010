// Stand-in for the support-desk SDK's key-value database (not served by any registry): opens the
// SQLite file named by the config, with one table of keys and serialized values.
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KeyValueOpenHelper extends SQLiteOpenHelper {
    public final KeyValueDbConfig config;

    public KeyValueOpenHelper(Context context, KeyValueDbConfig config) {
        super(context, config.databaseName, null, config.version);
        this.config = config;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + config.tableName
                + " (key TEXT PRIMARY KEY NOT NULL, value BLOB NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version exists; a stored table of another version is dropped and made anew.
        db.execSQL("DROP TABLE IF EXISTS " + config.tableName);
        onCreate(db);
    }
}
