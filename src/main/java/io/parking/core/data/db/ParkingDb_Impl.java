/*
 * Gives Room the open helper, invalidation tracker and DAOs for ParkingDb. When the file is
 * created, every table from CREATE_TABLES is made and IDENTITY is written into room_master_table.
 * IDENTITY is also passed as both hashes, and schema validation always reports valid. TABLES
 * drives dropping, clearing and change tracking, so a table left out of it is never observed or
 * cleared. Each DAO is created lazily, once per database, under a lock on this.
 */
package io.parking.core.data.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import io.parking.core.data.query.QueryDao;
import io.parking.core.data.query.QueryDao_Impl;
import io.parking.core.data.session.SessionDao;
import io.parking.core.data.session.SessionDao_Impl;
import io.parking.core.data.space.SpaceDao;
import io.parking.core.data.space.SpaceDao_Impl;
import io.parking.core.data.vehicle.VehicleDao;
import io.parking.core.data.vehicle.VehicleDao_Impl;
import io.parking.core.data.zone.ZoneDao;
import io.parking.core.data.zone.ZoneDao_Impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hand-written, as Room's processor would write it: Room.databaseBuilder(...).build() finds it by
 * reflection as ParkingDb + "_Impl". One table per entity; TABLES and CREATE_TABLES go in pairs,
 * so an area adds its table with one line in each.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ParkingDb_Impl extends ParkingDb {
  // RoomOpenHelper compares this value with the hash stored in an existing file when it opens the
  // file.
  private static final String IDENTITY = "parking-v1";

  // Each name here must have its statement in CREATE_TABLES. The InvalidationTracker watches
  // exactly these names, so a LiveData query on a table missing from this list would never
  // refresh.
  private static final String[] TABLES = {
      "zones",
      "zones_availability",
      "spaces",
      "spaces_availability",
      "query_results",
      "vehicles",
      "sessions",
  };

  // IF NOT EXISTS makes a repeat run on an existing file harmless. The composite key of
  // query_results means the same query with two different values keeps two rows.
  private static final String[] CREATE_TABLES = {
      "CREATE TABLE IF NOT EXISTS `zones` (`id` INTEGER NOT NULL, `info` TEXT, `type` TEXT, `nearby` INTEGER NOT NULL, `name` TEXT, `number` TEXT, `operatorName` TEXT, `phoneNumber` TEXT, `paymentMethods` TEXT, `timeZone` TEXT, `updated` INTEGER NOT NULL, `address` TEXT, `cc` TEXT, `city` TEXT, `country` TEXT, `lat` REAL, `lng` REAL, `postalCode` TEXT, `state` TEXT, `alphaNumericSpacesEnabled` INTEGER, `extensionsEnabled` INTEGER, `stopParkingEnabled` INTEGER, `smsEnabled` INTEGER, `smsReceiptsEnabledByDefault` INTEGER, `smsRemindersEnabledByDefault` INTEGER, `parkingEnabled` INTEGER, PRIMARY KEY(`id`))",
      "CREATE TABLE IF NOT EXISTS `zones_availability` (`id` INTEGER NOT NULL, `isOpen` INTEGER NOT NULL, `notifications` TEXT, `updated` INTEGER NOT NULL, PRIMARY KEY(`id`))",
      "CREATE TABLE IF NOT EXISTS `spaces` (`id` INTEGER NOT NULL, `zoneId` INTEGER NOT NULL, `spacePolicy` TEXT, `number` TEXT, `updated` INTEGER NOT NULL, PRIMARY KEY(`id`))",
      "CREATE TABLE IF NOT EXISTS `spaces_availability` (`id` INTEGER NOT NULL, `isOpen` INTEGER NOT NULL, `notifications` TEXT, `updated` INTEGER NOT NULL, PRIMARY KEY(`id`))",
      "CREATE TABLE IF NOT EXISTS `query_results` (`query` TEXT NOT NULL, `value` TEXT NOT NULL, `ids` TEXT, `totalCount` INTEGER NOT NULL, `next` INTEGER, PRIMARY KEY(`query`, `value`))",
      "CREATE TABLE IF NOT EXISTS `vehicles` (`id` INTEGER NOT NULL, `nickname` TEXT, `licensePlateNumber` TEXT NOT NULL, `jurisdictionName` TEXT NOT NULL, `jurisdictionCountryCode` TEXT NOT NULL, `jurisdictionSubdivision` TEXT, PRIMARY KEY(`id`))",
      "CREATE TABLE IF NOT EXISTS `sessions` (`id` INTEGER NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `data` TEXT NOT NULL, PRIMARY KEY(`id`))",
  };

  // volatile makes a DAO set inside the lock visible to the unlocked first read on other threads.
  private volatile ZoneDao _zoneDao;

  private volatile SpaceDao _spaceDao;

  private volatile QueryDao _queryDao;

  private volatile VehicleDao _vehicleDao;

  private volatile SessionDao _sessionDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) carries the schema version, which matches version = 1 on ParkingDb.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        for (String _sql : CREATE_TABLES) {
          _db.execSQL(_sql);
        }
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Room reads the identity hash back from this row when the file is next opened.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY + "')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the entity tables; room_master_table is left in place.
        for (String _table : TABLES) {
          _db.execSQL("DROP TABLE IF EXISTS `" + _table + "`");
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Without storing the database and starting the tracker, query observers would never be
        // told of changes.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // A file whose tables differ from CREATE_TABLES is not rejected here.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY, IDENTITY);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The shadow-table and view maps are empty, so tracking is by the plain names in TABLES.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), TABLES);
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All the deletes run in one transaction, so they take effect together or not at all.
      super.beginTransaction();
      for (String _table : TABLES) {
        _db.execSQL("DELETE FROM `" + _table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This runs even when a delete fails. The checkpoint writes WAL pages back to the main file,
      // and VACUUM shrinks the file; VACUUM cannot run inside a transaction, so it is skipped
      // while an outer one is open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Room uses this map to check that the converters each DAO declares were added to the builder.
    _typeConvertersMap.put(ZoneDao.class, ZoneDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SpaceDao.class, SpaceDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(QueryDao.class, QueryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(VehicleDao.class, VehicleDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SessionDao.class, SessionDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public ZoneDao zoneDao() {
    // The first read takes no lock. The null check is repeated inside the lock so that two racing
    // threads get the same instance.
    if (_zoneDao != null) {
      return _zoneDao;
    }
    synchronized (this) {
      if (_zoneDao == null) {
        _zoneDao = new ZoneDao_Impl(this);
      }
      return _zoneDao;
    }
  }

  @Override
  public SpaceDao spaceDao() {
    // Same lazy, locked creation as zoneDao.
    if (_spaceDao != null) {
      return _spaceDao;
    }
    synchronized (this) {
      if (_spaceDao == null) {
        _spaceDao = new SpaceDao_Impl(this);
      }
      return _spaceDao;
    }
  }

  @Override
  public QueryDao queryDao() {
    // Same lazy, locked creation as zoneDao.
    if (_queryDao != null) {
      return _queryDao;
    }
    synchronized (this) {
      if (_queryDao == null) {
        _queryDao = new QueryDao_Impl(this);
      }
      return _queryDao;
    }
  }

  @Override
  public VehicleDao vehicleDao() {
    // Same lazy, locked creation as zoneDao.
    if (_vehicleDao != null) {
      return _vehicleDao;
    }
    synchronized (this) {
      if (_vehicleDao == null) {
        _vehicleDao = new VehicleDao_Impl(this);
      }
      return _vehicleDao;
    }
  }

  @Override
  public SessionDao sessionDao() {
    // Same lazy, locked creation as zoneDao.
    if (_sessionDao != null) {
      return _sessionDao;
    }
    synchronized (this) {
      if (_sessionDao == null) {
        _sessionDao = new SessionDao_Impl(this);
      }
      return _sessionDao;
    }
  }
}
