// Stand-in for the support-desk SDK's key-value database settings (not served by any registry):
// the file, version and table of the key-value store.
package database;

public class KeyValueDbConfig {
    public final String databaseName = "key_value_store.db";
    public final int version = 1;
    public final String tableName = "key_value_store";
}
