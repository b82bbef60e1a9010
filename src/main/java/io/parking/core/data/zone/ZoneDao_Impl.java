/*
 * Stores parking zones and their availability records in a Room-managed SQLite database and reads
 * them back, either once on the calling thread or as LiveData that re-runs its query whenever the
 * watched table changes. Writes go through two insertion adapters: one flattens a Zone, with its
 * embedded Location and Settings, into 26 positional columns of zones, and the other maps a
 * ZoneAvailability onto four columns of zones_availability. Reads reverse that mapping column by
 * column. Each write method wraps its work in a transaction on the shared RoomDatabase handle. The
 * nearby flag links clearNearbyZones, updateNearby and getNearbyZones: rows are marked 1 and
 * selected by that mark.
 */
package io.parking.core.data.zone;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import io.parking.core.data.db.StringArrayListTypeConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Silences unchecked and deprecation warnings from the Room APIs used below; it has no effect at
 * runtime.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ZoneDao_Impl extends ZoneDao {
  // The one database handle that every adapter, shared statement, transaction and query in this
  // class runs against; it is set once in the constructor and never replaced.
  private final RoomDatabase __db;

  // Turns one Zone into a bound INSERT OR REPLACE on zones. Both Zone insert overloads use it, so
  // the single and list paths always share the same column mapping.
  private final EntityInsertionAdapter<Zone> __insertionAdapterOfZone;

  // Plays the same role for zones_availability rows; only insert(ZoneAvailability) uses it.
  private final EntityInsertionAdapter<ZoneAvailability> __insertionAdapterOfZoneAvailability;

  // Parameterless DELETE handed out through acquire and release, so repeated deleteAllZones calls
  // reuse one statement object rather than building a new one each time.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllZones;

  // Shared statement for clearNearbyZones, handled through the same acquire and release pattern as
  // the delete statement.
  private final SharedSQLiteStatement __preparedStmtOfClearNearbyZones;

  // Only builds the adapters and shared statements around the given database; no SQL runs until
  // one of the DAO methods is called.
  public ZoneDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfZone = new EntityInsertionAdapter<Zone>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indices used in bind below: 1 to 11 are the zone's
        // own fields, 12 to 19 the location fields and 20 to 26 the settings flags. A new column
        // needs a matching placeholder and index. OR REPLACE means a second insert that collides
        // on a unique key overwrites the existing row instead of failing.
        return "INSERT OR REPLACE INTO `zones` (`id`,`info`,`type`,`nearby`,`name`,`number`,`operatorName`,`phoneNumber`,`paymentMethods`,`timeZone`,`updated`,`address`,`cc`,`city`,`country`,`lat`,`lng`,`postalCode`,`state`,`alphaNumericSpacesEnabled`,`extensionsEnabled`,`stopParkingEnabled`,`smsEnabled`,`smsReceiptsEnabledByDefault`,`smsRemindersEnabledByDefault`,`parkingEnabled`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds all 26 placeholders for one zone. Every nullable reference is checked and replaced
      // with NULL, and every boolean is turned into a number, before the adapter executes the
      // statement.
      @Override
      public void bind(SupportSQLiteStatement stmt, Zone value) {
        // id is a primitive long, so it is always bound as a number and never NULL.
        stmt.bindLong(1, value.getId());
        // The SQLite binding API does not accept a null String, so each nullable text column takes
        // an explicit bindNull branch. The same pattern repeats for info, type, name, number,
        // operatorName, phoneNumber and timeZone.
        if (value.getInfo() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getInfo());
        }
        if (value.getType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getType());
        }
        final int _tmp;
        // SQLite has no boolean type, so nearby is stored as 1 or 0. getNearbyZones selects nearby
        // = 1 and clearNearbyZones resets every row to 0, so these two values are the only ones
        // the rest of the class relies on.
        _tmp = value.getNearby() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        if (value.getNumber() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getNumber());
        }
        if (value.getOperatorName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getOperatorName());
        }
        if (value.getPhoneNumber() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getPhoneNumber());
        }
        // The payment-method list is flattened to one string by the shared converter. A null
        // result from the converter stores NULL. Reads hand the raw column string, or null, back
        // to fromString on the same converter, so the two directions must round-trip.
        final String _tmp_1 = StringArrayListTypeConverter.INSTANCE.fromArrayList(value.getPaymentMethods());
        if (_tmp_1 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_1);
        }
        if (value.getTimeZone() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getTimeZone());
        }
        // updated is always bound. findById, findByNumber and the availability query compare it
        // strictly against a caller's minTime, so it decides whether a stored row counts as fresh
        // enough to return.
        stmt.bindLong(11, value.getUpdated());
        // Embedded location: all of its columns are null when the zone has none
        final Location _tmpLocation = value.getLocation();
        // In this branch lat and lng are primitive doubles and always bound, so a present Location
        // never leaves all eight columns NULL. That keeps the readers' all-NULL test from turning
        // a stored Location into null, even when every text field of that Location is null.
        if (_tmpLocation != null) {
          if (_tmpLocation.getAddress() == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindString(12, _tmpLocation.getAddress());
          }
          if (_tmpLocation.getCc() == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, _tmpLocation.getCc());
          }
          if (_tmpLocation.getCity() == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindString(14, _tmpLocation.getCity());
          }
          if (_tmpLocation.getCountry() == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmpLocation.getCountry());
          }
          stmt.bindDouble(16, _tmpLocation.getLat());
          stmt.bindDouble(17, _tmpLocation.getLng());
          if (_tmpLocation.getPostalCode() == null) {
            stmt.bindNull(18);
          } else {
            stmt.bindString(18, _tmpLocation.getPostalCode());
          }
          if (_tmpLocation.getState() == null) {
            stmt.bindNull(19);
          } else {
            stmt.bindString(19, _tmpLocation.getState());
          }
        } else {
          // Binding all eight slots to NULL produces exactly the pattern the readers test for when
          // they rebuild a null Location.
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
          stmt.bindNull(18);
          stmt.bindNull(19);
        }
        final Zone.Settings _tmpSettings = value.getSettings();
        // The seven settings flags are primitive booleans written as 1 or 0. A non-null Settings
        // therefore always stores seven non-null values and always reads back as a non-null
        // Settings.
        if (_tmpSettings != null) {
          final int _tmp_2;
          _tmp_2 = _tmpSettings.getAlphaNumericSpacesEnabled() ? 1 : 0;
          stmt.bindLong(20, _tmp_2);
          final int _tmp_3;
          _tmp_3 = _tmpSettings.getExtensionsEnabled() ? 1 : 0;
          stmt.bindLong(21, _tmp_3);
          final int _tmp_4;
          _tmp_4 = _tmpSettings.getStopParkingEnabled() ? 1 : 0;
          stmt.bindLong(22, _tmp_4);
          final int _tmp_5;
          _tmp_5 = _tmpSettings.getSmsEnabled() ? 1 : 0;
          stmt.bindLong(23, _tmp_5);
          final int _tmp_6;
          _tmp_6 = _tmpSettings.getSmsReceiptsEnabledByDefault() ? 1 : 0;
          stmt.bindLong(24, _tmp_6);
          final int _tmp_7;
          _tmp_7 = _tmpSettings.getSmsRemindersEnabledByDefault() ? 1 : 0;
          stmt.bindLong(25, _tmp_7);
          final int _tmp_8;
          _tmp_8 = _tmpSettings.getParkingEnabled() ? 1 : 0;
          stmt.bindLong(26, _tmp_8);
        } else {
          // Seven NULLs here are the only way the readers' all-NULL check yields a null Settings;
          // a stored Settings with every flag false is 0 in each column and reads back as a
          // Settings object.
          stmt.bindNull(20);
          stmt.bindNull(21);
          stmt.bindNull(22);
          stmt.bindNull(23);
          stmt.bindNull(24);
          stmt.bindNull(25);
          stmt.bindNull(26);
        }
      }
    };
    // Maps ZoneAvailability onto zones_availability. Like the zone adapter, it replaces any
    // existing row that collides on a unique key.
    this.__insertionAdapterOfZoneAvailability = new EntityInsertionAdapter<ZoneAvailability>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `zones_availability` (`id`,`isOpen`,`notifications`,`updated`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ZoneAvailability value) {
        // id, isOpen and updated are primitives and always bound, so only notifications can be
        // NULL. isOpen is written as 1 or 0, so rows inserted through this adapter always pass the
        // isOpen IS NOT NULL filter in getZoneAvailability.
        stmt.bindLong(1, value.getId());
        final int _tmp;
        _tmp = value.isOpen() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        // Notifications are serialized to a string by NotificationTypeConverter.toJsonString and
        // parsed back with fromJsonString in getZoneAvailability. A null string from the converter
        // stores NULL.
        final String _tmp_1 = NotificationTypeConverter.INSTANCE.toJsonString(value.getNotifications());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_1);
        }
        // This stamp is compared strictly against minTime in getZoneAvailability. A row stored
        // with updated equal to the caller's minTime is treated as too old.
        stmt.bindLong(4, value.getUpdated());
      }
    };
    // Removes every row of zones in one statement. The statement names only that table, so
    // zones_availability rows are not touched by it.
    this.__preparedStmtOfDeleteAllZones = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM zones";
        return _query;
      }
    };
    // Resets the nearby flag on every row without deleting any. Afterwards getNearbyZones emits an
    // empty list, while getAll still returns every zone.
    this.__preparedStmtOfClearNearbyZones = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE zones SET nearby = 0";
        return _query;
      }
    };
  }

  // The list is empty because this DAO reaches its converters through their INSTANCE singletons,
  // not through converter instances that Room would have to supply when the database is built.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Inserts the whole list in one transaction. If binding or inserting any element throws,
  // setTransactionSuccessful is skipped and endTransaction rolls back every row already written in
  // this call. An empty list opens and commits a transaction that writes nothing.
  @Override
  public void insert(final List<Zone> zones) {
    // Room's check that throws if this blocking call is made inside a suspending transaction; the
    // other blocking methods below start with the same check.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each element goes through the same bind mapping in list order. If two zones in the list
      // share an id, the later one replaces the earlier, so [zone 5 "A", zone 5 "B"] leaves only
      // "B" stored.
      __insertionAdapterOfZone.insert(zones);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction runs on both the normal and the exception path, and it commits only if
      // setTransactionSuccessful was reached first.
      __db.endTransaction();
    }
  }

  // The same transaction pattern applied to one zone; an existing row that collides with it is
  // replaced.
  @Override
  public void insert(final Zone zone) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfZone.insert(zone);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Commits one availability row. The commit changes zones_availability, the table that
  // getZoneAvailability's LiveData watches, so those observers query again afterwards.
  @Override
  public void insert(final ZoneAvailability zoneAvailability) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfZoneAvailability.insert(zoneAvailability);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // The shared DELETE is acquired before the transaction opens and released only after it ends, so
  // this call has the statement to itself for its whole run.
  @Override
  public void deleteAllZones() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllZones.acquire();
    __db.beginTransaction();
    try {
      // The count of removed rows is ignored. An empty table deletes nothing and still commits
      // normally.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Returns the statement for the next caller. It sits in finally after endTransaction, so
      // release happens even when the delete throws.
      __preparedStmtOfDeleteAllZones.release(_stmt);
    }
  }

  // Clears the nearby mark on all zones under the same acquire, transaction and release pattern as
  // deleteAllZones.
  @Override
  public void clearNearbyZones() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearNearbyZones.acquire();
    __db.beginTransaction();
    try {
      // Every row's nearby becomes 0 whatever its current value. For example, three zones flagged
      // 1, 0, 1 all end at 0, and every LiveData that watches zones queries again.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearNearbyZones.release(_stmt);
    }
  }

  // Wraps super.updateNearby in one transaction. On Android, a nested beginTransaction joins the
  // outer one, so any DAO writes reached from the superclass commit only when this outer
  // transaction ends successfully, and all of them roll back together if it throws.
  @Override
  public void updateNearby(final List<Zone> zones) {
    __db.beginTransaction();
    try {
      super.updateNearby(zones);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns LiveData that runs the query again each time zones changes. The Callable is invoked
  // once per refresh, so the statement is acquired here only once and released only in finalize,
  // not after each run.
  @Override
  public LiveData<List<Zone>> getAll() {
    // Rows are ordered by number ascending. If the column holds text, the order is by characters
    // rather than numeric value, so "10" sorts before "9".
    final String _sql = "SELECT * From zones ORDER BY number ASC ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false for inTransaction means each refresh runs as a single SELECT without an enclosing
    // transaction; only the zones table name triggers a refresh.
    return __db.getInvalidationTracker().createLiveData(new String[]{"zones"}, false, new Callable<List<Zone>>() {
      @Override
      public List<Zone> call() throws Exception {
        // Runs the bound statement. false asks Room not to copy the cursor into memory first, and
        // null passes no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved by name once per refresh, before the row loop.
          // getColumnIndexOrThrow throws if any of the 26 names is missing from the result, so a
          // renamed column fails loudly here instead of reading as null.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "info");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfNearby = CursorUtil.getColumnIndexOrThrow(_cursor, "nearby");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfOperatorName = CursorUtil.getColumnIndexOrThrow(_cursor, "operatorName");
          final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumber");
          final int _cursorIndexOfPaymentMethods = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentMethods");
          final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZone");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfCc = CursorUtil.getColumnIndexOrThrow(_cursor, "cc");
          final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
          final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
          final int _cursorIndexOfPostalCode = CursorUtil.getColumnIndexOrThrow(_cursor, "postalCode");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfAlphaNumericSpacesEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "alphaNumericSpacesEnabled");
          final int _cursorIndexOfExtensionsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "extensionsEnabled");
          final int _cursorIndexOfStopParkingEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "stopParkingEnabled");
          final int _cursorIndexOfSmsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "smsEnabled");
          final int _cursorIndexOfSmsReceiptsEnabledByDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "smsReceiptsEnabledByDefault");
          final int _cursorIndexOfSmsRemindersEnabledByDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "smsRemindersEnabledByDefault");
          final int _cursorIndexOfParkingEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "parkingEnabled");
          // Sized to the row count. An empty table yields an empty list, never null.
          final List<Zone> _result = new ArrayList<Zone>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Zone _item;
            final Location _tmpLocation;
            // A Location is rebuilt unless all eight of its columns are NULL. Because the writer
            // always stores lat and lng for a present Location, only zones saved with a null
            // Location take the else branch.
            if (! (_cursor.isNull(_cursorIndexOfAddress) && _cursor.isNull(_cursorIndexOfCc) && _cursor.isNull(_cursorIndexOfCity) && _cursor.isNull(_cursorIndexOfCountry) && _cursor.isNull(_cursorIndexOfLat) && _cursor.isNull(_cursorIndexOfLng) && _cursor.isNull(_cursorIndexOfPostalCode) && _cursor.isNull(_cursorIndexOfState))) {
              final String _tmpAddress;
              if (_cursor.isNull(_cursorIndexOfAddress)) {
                _tmpAddress = null;
              } else {
                _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
              }
              final String _tmpCc;
              if (_cursor.isNull(_cursorIndexOfCc)) {
                _tmpCc = null;
              } else {
                _tmpCc = _cursor.getString(_cursorIndexOfCc);
              }
              final String _tmpCity;
              if (_cursor.isNull(_cursorIndexOfCity)) {
                _tmpCity = null;
              } else {
                _tmpCity = _cursor.getString(_cursorIndexOfCity);
              }
              final String _tmpCountry;
              if (_cursor.isNull(_cursorIndexOfCountry)) {
                _tmpCountry = null;
              } else {
                _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
              }
              final double _tmpLat;
              // Unlike the text fields, lat and lng are read straight into doubles without a null
              // check, which matches the writer never leaving them NULL when a Location exists.
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
              final double _tmpLng;
              _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
              final String _tmpPostalCode;
              if (_cursor.isNull(_cursorIndexOfPostalCode)) {
                _tmpPostalCode = null;
              } else {
                _tmpPostalCode = _cursor.getString(_cursorIndexOfPostalCode);
              }
              final String _tmpState;
              if (_cursor.isNull(_cursorIndexOfState)) {
                _tmpState = null;
              } else {
                _tmpState = _cursor.getString(_cursorIndexOfState);
              }
              // The argument order must match Location's constructor: address, cc, city, country,
              // lat, lng, postalCode, state. Swapping two String arguments would still compile and
              // would silently mix up fields.
              _tmpLocation = new Location(_tmpAddress,_tmpCc,_tmpCity,_tmpCountry,_tmpLat,_tmpLng,_tmpPostalCode,_tmpState);
            }  else  {
              _tmpLocation = null;
            }
            final Zone.Settings _tmpSettings;
            // Same idea as the location test: Settings is null only when all seven flag columns
            // are NULL, which only the writer's null-Settings branch produces.
            if (! (_cursor.isNull(_cursorIndexOfAlphaNumericSpacesEnabled) && _cursor.isNull(_cursorIndexOfExtensionsEnabled) && _cursor.isNull(_cursorIndexOfStopParkingEnabled) && _cursor.isNull(_cursorIndexOfSmsEnabled) && _cursor.isNull(_cursorIndexOfSmsReceiptsEnabledByDefault) && _cursor.isNull(_cursorIndexOfSmsRemindersEnabledByDefault) && _cursor.isNull(_cursorIndexOfParkingEnabled))) {
              final boolean _tmpAlphaNumericSpacesEnabled;
              final int _tmp;
              // Each flag is rebuilt as value != 0, the reverse of the 1 or 0 written by bind, so
              // a stored 1 gives true and a stored 0 gives false.
              _tmp = _cursor.getInt(_cursorIndexOfAlphaNumericSpacesEnabled);
              _tmpAlphaNumericSpacesEnabled = _tmp != 0;
              final boolean _tmpExtensionsEnabled;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfExtensionsEnabled);
              _tmpExtensionsEnabled = _tmp_1 != 0;
              final boolean _tmpStopParkingEnabled;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfStopParkingEnabled);
              _tmpStopParkingEnabled = _tmp_2 != 0;
              final boolean _tmpSmsEnabled;
              final int _tmp_3;
              _tmp_3 = _cursor.getInt(_cursorIndexOfSmsEnabled);
              _tmpSmsEnabled = _tmp_3 != 0;
              final boolean _tmpSmsReceiptsEnabledByDefault;
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfSmsReceiptsEnabledByDefault);
              _tmpSmsReceiptsEnabledByDefault = _tmp_4 != 0;
              final boolean _tmpSmsRemindersEnabledByDefault;
              final int _tmp_5;
              _tmp_5 = _cursor.getInt(_cursorIndexOfSmsRemindersEnabledByDefault);
              _tmpSmsRemindersEnabledByDefault = _tmp_5 != 0;
              final boolean _tmpParkingEnabled;
              final int _tmp_6;
              _tmp_6 = _cursor.getInt(_cursorIndexOfParkingEnabled);
              _tmpParkingEnabled = _tmp_6 != 0;
              // Flags are passed by position in the order alphaNumericSpaces, extensions,
              // stopParking, sms, smsReceipts, smsReminders, parking. All are booleans, so a wrong
              // order would compile and silently swap settings.
              _tmpSettings = new Zone.Settings(_tmpAlphaNumericSpacesEnabled,_tmpExtensionsEnabled,_tmpStopParkingEnabled,_tmpSmsEnabled,_tmpSmsReceiptsEnabledByDefault,_tmpSmsRemindersEnabledByDefault,_tmpParkingEnabled);
            }  else  {
              _tmpSettings = null;
            }
            // Zone is built with its no-argument constructor and filled through setters, while
            // Location and Settings come from their constructors. Location and settings are
            // attached last, after every scalar field.
            _item = new Zone();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpInfo;
            if (_cursor.isNull(_cursorIndexOfInfo)) {
              _tmpInfo = null;
            } else {
              _tmpInfo = _cursor.getString(_cursorIndexOfInfo);
            }
            _item.setInfo(_tmpInfo);
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            _item.setType(_tmpType);
            final boolean _tmpNearby;
            final int _tmp_7;
            // nearby is read as an integer and turned back into a boolean, so the 1 or 0 stored by
            // bind or clearNearbyZones becomes true or false.
            _tmp_7 = _cursor.getInt(_cursorIndexOfNearby);
            _tmpNearby = _tmp_7 != 0;
            _item.setNearby(_tmpNearby);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            _item.setName(_tmpName);
            final String _tmpNumber;
            if (_cursor.isNull(_cursorIndexOfNumber)) {
              _tmpNumber = null;
            } else {
              _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            }
            _item.setNumber(_tmpNumber);
            final String _tmpOperatorName;
            if (_cursor.isNull(_cursorIndexOfOperatorName)) {
              _tmpOperatorName = null;
            } else {
              _tmpOperatorName = _cursor.getString(_cursorIndexOfOperatorName);
            }
            _item.setOperatorName(_tmpOperatorName);
            final String _tmpPhoneNumber;
            if (_cursor.isNull(_cursorIndexOfPhoneNumber)) {
              _tmpPhoneNumber = null;
            } else {
              _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
            }
            _item.setPhoneNumber(_tmpPhoneNumber);
            final String _tmp_8;
            if (_cursor.isNull(_cursorIndexOfPaymentMethods)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getString(_cursorIndexOfPaymentMethods);
            }
            final ArrayList<String> _tmpPaymentMethods;
            // The raw column string, or null when the column is NULL, goes straight to the
            // converter, which alone decides what list a NULL becomes.
            _tmpPaymentMethods = StringArrayListTypeConverter.INSTANCE.fromString(_tmp_8);
            _item.setPaymentMethods(_tmpPaymentMethods);
            final String _tmpTimeZone;
            if (_cursor.isNull(_cursorIndexOfTimeZone)) {
              _tmpTimeZone = null;
            } else {
              _tmpTimeZone = _cursor.getString(_cursorIndexOfTimeZone);
            }
            _item.setTimeZone(_tmpTimeZone);
            final long _tmpUpdated;
            // updated comes back as the same long the writer bound, with no conversion.
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            _item.setUpdated(_tmpUpdated);
            _item.setLocation(_tmpLocation);
            _item.setSettings(_tmpSettings);
            // Zones are appended in cursor order, which here is the ORDER BY number sequence.
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after every refresh, while the statement stays bound for the next
          // one.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the statement to Room's pool only when the Callable is garbage-collected, since
        // every LiveData refresh reuses the same statement.
        _statement.release();
      }
    });
  }

  // Blocking lookup on the calling thread that returns the zone with this id, or null when no row
  // matches. Unlike findById, it applies no freshness cutoff.
  @Override
  public Zone findByIdAsEntity(final long id) {
    final String _sql = "SELECT * FROM zones WHERE id = ?";
    // Takes a pooled query object with one argument slot. It is bound below and handed back in
    // finally once the single read is done.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Checked after binding but before querying, so a call made inside a suspending transaction
    // fails before any SQL runs.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column lookups happen before moveToFirst, so a missing column throws even when no row
      // matches the id.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "info");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfNearby = CursorUtil.getColumnIndexOrThrow(_cursor, "nearby");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfOperatorName = CursorUtil.getColumnIndexOrThrow(_cursor, "operatorName");
      final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumber");
      final int _cursorIndexOfPaymentMethods = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentMethods");
      final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZone");
      final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfCc = CursorUtil.getColumnIndexOrThrow(_cursor, "cc");
      final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
      final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
      final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
      final int _cursorIndexOfPostalCode = CursorUtil.getColumnIndexOrThrow(_cursor, "postalCode");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfAlphaNumericSpacesEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "alphaNumericSpacesEnabled");
      final int _cursorIndexOfExtensionsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "extensionsEnabled");
      final int _cursorIndexOfStopParkingEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "stopParkingEnabled");
      final int _cursorIndexOfSmsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "smsEnabled");
      final int _cursorIndexOfSmsReceiptsEnabledByDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "smsReceiptsEnabledByDefault");
      final int _cursorIndexOfSmsRemindersEnabledByDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "smsRemindersEnabledByDefault");
      final int _cursorIndexOfParkingEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "parkingEnabled");
      final Zone _result;
      // moveToFirst is false when nothing matches. If several rows came back, only the first would
      // be mapped and the rest ignored.
      if(_cursor.moveToFirst()) {
        final Location _tmpLocation;
        // The location and settings rebuilding works exactly as in getAll, applied to the single
        // first row.
        if (! (_cursor.isNull(_cursorIndexOfAddress) && _cursor.isNull(_cursorIndexOfCc) && _cursor.isNull(_cursorIndexOfCity) && _cursor.isNull(_cursorIndexOfCountry) && _cursor.isNull(_cursorIndexOfLat) && _cursor.isNull(_cursorIndexOfLng) && _cursor.isNull(_cursorIndexOfPostalCode) && _cursor.isNull(_cursorIndexOfState))) {
          final String _tmpAddress;
          if (_cursor.isNull(_cursorIndexOfAddress)) {
            _tmpAddress = null;
          } else {
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
          }
          final String _tmpCc;
          if (_cursor.isNull(_cursorIndexOfCc)) {
            _tmpCc = null;
          } else {
            _tmpCc = _cursor.getString(_cursorIndexOfCc);
          }
          final String _tmpCity;
          if (_cursor.isNull(_cursorIndexOfCity)) {
            _tmpCity = null;
          } else {
            _tmpCity = _cursor.getString(_cursorIndexOfCity);
          }
          final String _tmpCountry;
          if (_cursor.isNull(_cursorIndexOfCountry)) {
            _tmpCountry = null;
          } else {
            _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
          }
          final double _tmpLat;
          _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
          final double _tmpLng;
          _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
          final String _tmpPostalCode;
          if (_cursor.isNull(_cursorIndexOfPostalCode)) {
            _tmpPostalCode = null;
          } else {
            _tmpPostalCode = _cursor.getString(_cursorIndexOfPostalCode);
          }
          final String _tmpState;
          if (_cursor.isNull(_cursorIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _cursor.getString(_cursorIndexOfState);
          }
          _tmpLocation = new Location(_tmpAddress,_tmpCc,_tmpCity,_tmpCountry,_tmpLat,_tmpLng,_tmpPostalCode,_tmpState);
        }  else  {
          _tmpLocation = null;
        }
        final Zone.Settings _tmpSettings;
        if (! (_cursor.isNull(_cursorIndexOfAlphaNumericSpacesEnabled) && _cursor.isNull(_cursorIndexOfExtensionsEnabled) && _cursor.isNull(_cursorIndexOfStopParkingEnabled) && _cursor.isNull(_cursorIndexOfSmsEnabled) && _cursor.isNull(_cursorIndexOfSmsReceiptsEnabledByDefault) && _cursor.isNull(_cursorIndexOfSmsRemindersEnabledByDefault) && _cursor.isNull(_cursorIndexOfParkingEnabled))) {
          final boolean _tmpAlphaNumericSpacesEnabled;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfAlphaNumericSpacesEnabled);
          _tmpAlphaNumericSpacesEnabled = _tmp != 0;
          final boolean _tmpExtensionsEnabled;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfExtensionsEnabled);
          _tmpExtensionsEnabled = _tmp_1 != 0;
          final boolean _tmpStopParkingEnabled;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfStopParkingEnabled);
          _tmpStopParkingEnabled = _tmp_2 != 0;
          final boolean _tmpSmsEnabled;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfSmsEnabled);
          _tmpSmsEnabled = _tmp_3 != 0;
          final boolean _tmpSmsReceiptsEnabledByDefault;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfSmsReceiptsEnabledByDefault);
          _tmpSmsReceiptsEnabledByDefault = _tmp_4 != 0;
          final boolean _tmpSmsRemindersEnabledByDefault;
          final int _tmp_5;
          _tmp_5 = _cursor.getInt(_cursorIndexOfSmsRemindersEnabledByDefault);
          _tmpSmsRemindersEnabledByDefault = _tmp_5 != 0;
          final boolean _tmpParkingEnabled;
          final int _tmp_6;
          _tmp_6 = _cursor.getInt(_cursorIndexOfParkingEnabled);
          _tmpParkingEnabled = _tmp_6 != 0;
          _tmpSettings = new Zone.Settings(_tmpAlphaNumericSpacesEnabled,_tmpExtensionsEnabled,_tmpStopParkingEnabled,_tmpSmsEnabled,_tmpSmsReceiptsEnabledByDefault,_tmpSmsRemindersEnabledByDefault,_tmpParkingEnabled);
        }  else  {
          _tmpSettings = null;
        }
        // The result is filled in the same field order as getAll's items.
        _result = new Zone();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpInfo;
        if (_cursor.isNull(_cursorIndexOfInfo)) {
          _tmpInfo = null;
        } else {
          _tmpInfo = _cursor.getString(_cursorIndexOfInfo);
        }
        _result.setInfo(_tmpInfo);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _result.setType(_tmpType);
        final boolean _tmpNearby;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfNearby);
        _tmpNearby = _tmp_7 != 0;
        _result.setNearby(_tmpNearby);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _result.setName(_tmpName);
        final String _tmpNumber;
        if (_cursor.isNull(_cursorIndexOfNumber)) {
          _tmpNumber = null;
        } else {
          _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        }
        _result.setNumber(_tmpNumber);
        final String _tmpOperatorName;
        if (_cursor.isNull(_cursorIndexOfOperatorName)) {
          _tmpOperatorName = null;
        } else {
          _tmpOperatorName = _cursor.getString(_cursorIndexOfOperatorName);
        }
        _result.setOperatorName(_tmpOperatorName);
        final String _tmpPhoneNumber;
        if (_cursor.isNull(_cursorIndexOfPhoneNumber)) {
          _tmpPhoneNumber = null;
        } else {
          _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
        }
        _result.setPhoneNumber(_tmpPhoneNumber);
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfPaymentMethods)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfPaymentMethods);
        }
        final ArrayList<String> _tmpPaymentMethods;
        _tmpPaymentMethods = StringArrayListTypeConverter.INSTANCE.fromString(_tmp_8);
        _result.setPaymentMethods(_tmpPaymentMethods);
        final String _tmpTimeZone;
        if (_cursor.isNull(_cursorIndexOfTimeZone)) {
          _tmpTimeZone = null;
        } else {
          _tmpTimeZone = _cursor.getString(_cursorIndexOfTimeZone);
        }
        _result.setTimeZone(_tmpTimeZone);
        final long _tmpUpdated;
        _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
        _result.setUpdated(_tmpUpdated);
        _result.setLocation(_tmpLocation);
        _result.setSettings(_tmpSettings);
      } else {
        // No matching row gives null, not an empty Zone, so callers must check for null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Released right after use, unlike the LiveData methods, because this query runs exactly
      // once.
      _statement.release();
    }
  }

  // LiveData of one zone with a freshness cutoff: it emits null when the zone is missing or its
  // updated is not strictly greater than minTime. For example, updated 1000 with minTime 1000
  // emits null, while minTime 999 emits the zone. Both arguments are bound once, so the cutoff
  // stays fixed for this LiveData's lifetime.
  @Override
  public LiveData<Zone> findById(final long id, final long minTime) {
    final String _sql = "SELECT * FROM zones WHERE id = ? AND updated > ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, minTime);
    // Any committed change to zones causes a re-query, including writes to other zones, so
    // observers may receive the same value again.
    return __db.getInvalidationTracker().createLiveData(new String[]{"zones"}, false, new Callable<Zone>() {
      @Override
      public Zone call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "info");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfNearby = CursorUtil.getColumnIndexOrThrow(_cursor, "nearby");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfOperatorName = CursorUtil.getColumnIndexOrThrow(_cursor, "operatorName");
          final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumber");
          final int _cursorIndexOfPaymentMethods = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentMethods");
          final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZone");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfCc = CursorUtil.getColumnIndexOrThrow(_cursor, "cc");
          final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
          final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
          final int _cursorIndexOfPostalCode = CursorUtil.getColumnIndexOrThrow(_cursor, "postalCode");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfAlphaNumericSpacesEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "alphaNumericSpacesEnabled");
          final int _cursorIndexOfExtensionsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "extensionsEnabled");
          final int _cursorIndexOfStopParkingEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "stopParkingEnabled");
          final int _cursorIndexOfSmsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "smsEnabled");
          final int _cursorIndexOfSmsReceiptsEnabledByDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "smsReceiptsEnabledByDefault");
          final int _cursorIndexOfSmsRemindersEnabledByDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "smsRemindersEnabledByDefault");
          final int _cursorIndexOfParkingEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "parkingEnabled");
          final Zone _result;
          // Only the first matching row is mapped. When no row matches, the LiveData value becomes
          // null rather than keeping the previous zone.
          if(_cursor.moveToFirst()) {
            final Location _tmpLocation;
            if (! (_cursor.isNull(_cursorIndexOfAddress) && _cursor.isNull(_cursorIndexOfCc) && _cursor.isNull(_cursorIndexOfCity) && _cursor.isNull(_cursorIndexOfCountry) && _cursor.isNull(_cursorIndexOfLat) && _cursor.isNull(_cursorIndexOfLng) && _cursor.isNull(_cursorIndexOfPostalCode) && _cursor.isNull(_cursorIndexOfState))) {
              final String _tmpAddress;
              if (_cursor.isNull(_cursorIndexOfAddress)) {
                _tmpAddress = null;
              } else {
                _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
              }
              final String _tmpCc;
              if (_cursor.isNull(_cursorIndexOfCc)) {
                _tmpCc = null;
              } else {
                _tmpCc = _cursor.getString(_cursorIndexOfCc);
              }
              final String _tmpCity;
              if (_cursor.isNull(_cursorIndexOfCity)) {
                _tmpCity = null;
              } else {
                _tmpCity = _cursor.getString(_cursorIndexOfCity);
              }
              final String _tmpCountry;
              if (_cursor.isNull(_cursorIndexOfCountry)) {
                _tmpCountry = null;
              } else {
                _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
              }
              final double _tmpLat;
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
              final double _tmpLng;
              _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
              final String _tmpPostalCode;
              if (_cursor.isNull(_cursorIndexOfPostalCode)) {
                _tmpPostalCode = null;
              } else {
                _tmpPostalCode = _cursor.getString(_cursorIndexOfPostalCode);
              }
              final String _tmpState;
              if (_cursor.isNull(_cursorIndexOfState)) {
                _tmpState = null;
              } else {
                _tmpState = _cursor.getString(_cursorIndexOfState);
              }
              _tmpLocation = new Location(_tmpAddress,_tmpCc,_tmpCity,_tmpCountry,_tmpLat,_tmpLng,_tmpPostalCode,_tmpState);
            }  else  {
              _tmpLocation = null;
            }
            final Zone.Settings _tmpSettings;
            if (! (_cursor.isNull(_cursorIndexOfAlphaNumericSpacesEnabled) && _cursor.isNull(_cursorIndexOfExtensionsEnabled) && _cursor.isNull(_cursorIndexOfStopParkingEnabled) && _cursor.isNull(_cursorIndexOfSmsEnabled) && _cursor.isNull(_cursorIndexOfSmsReceiptsEnabledByDefault) && _cursor.isNull(_cursorIndexOfSmsRemindersEnabledByDefault) && _cursor.isNull(_cursorIndexOfParkingEnabled))) {
              final boolean _tmpAlphaNumericSpacesEnabled;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfAlphaNumericSpacesEnabled);
              _tmpAlphaNumericSpacesEnabled = _tmp != 0;
              final boolean _tmpExtensionsEnabled;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfExtensionsEnabled);
              _tmpExtensionsEnabled = _tmp_1 != 0;
              final boolean _tmpStopParkingEnabled;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfStopParkingEnabled);
              _tmpStopParkingEnabled = _tmp_2 != 0;
              final boolean _tmpSmsEnabled;
              final int _tmp_3;
              _tmp_3 = _cursor.getInt(_cursorIndexOfSmsEnabled);
              _tmpSmsEnabled = _tmp_3 != 0;
              final boolean _tmpSmsReceiptsEnabledByDefault;
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfSmsReceiptsEnabledByDefault);
              _tmpSmsReceiptsEnabledByDefault = _tmp_4 != 0;
              final boolean _tmpSmsRemindersEnabledByDefault;
              final int _tmp_5;
              _tmp_5 = _cursor.getInt(_cursorIndexOfSmsRemindersEnabledByDefault);
              _tmpSmsRemindersEnabledByDefault = _tmp_5 != 0;
              final boolean _tmpParkingEnabled;
              final int _tmp_6;
              _tmp_6 = _cursor.getInt(_cursorIndexOfParkingEnabled);
              _tmpParkingEnabled = _tmp_6 != 0;
              _tmpSettings = new Zone.Settings(_tmpAlphaNumericSpacesEnabled,_tmpExtensionsEnabled,_tmpStopParkingEnabled,_tmpSmsEnabled,_tmpSmsReceiptsEnabledByDefault,_tmpSmsRemindersEnabledByDefault,_tmpParkingEnabled);
            }  else  {
              _tmpSettings = null;
            }
            _result = new Zone();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _result.setId(_tmpId);
            final String _tmpInfo;
            if (_cursor.isNull(_cursorIndexOfInfo)) {
              _tmpInfo = null;
            } else {
              _tmpInfo = _cursor.getString(_cursorIndexOfInfo);
            }
            _result.setInfo(_tmpInfo);
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            _result.setType(_tmpType);
            final boolean _tmpNearby;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfNearby);
            _tmpNearby = _tmp_7 != 0;
            _result.setNearby(_tmpNearby);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            _result.setName(_tmpName);
            final String _tmpNumber;
            if (_cursor.isNull(_cursorIndexOfNumber)) {
              _tmpNumber = null;
            } else {
              _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            }
            _result.setNumber(_tmpNumber);
            final String _tmpOperatorName;
            if (_cursor.isNull(_cursorIndexOfOperatorName)) {
              _tmpOperatorName = null;
            } else {
              _tmpOperatorName = _cursor.getString(_cursorIndexOfOperatorName);
            }
            _result.setOperatorName(_tmpOperatorName);
            final String _tmpPhoneNumber;
            if (_cursor.isNull(_cursorIndexOfPhoneNumber)) {
              _tmpPhoneNumber = null;
            } else {
              _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
            }
            _result.setPhoneNumber(_tmpPhoneNumber);
            final String _tmp_8;
            if (_cursor.isNull(_cursorIndexOfPaymentMethods)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getString(_cursorIndexOfPaymentMethods);
            }
            final ArrayList<String> _tmpPaymentMethods;
            _tmpPaymentMethods = StringArrayListTypeConverter.INSTANCE.fromString(_tmp_8);
            _result.setPaymentMethods(_tmpPaymentMethods);
            final String _tmpTimeZone;
            if (_cursor.isNull(_cursorIndexOfTimeZone)) {
              _tmpTimeZone = null;
            } else {
              _tmpTimeZone = _cursor.getString(_cursorIndexOfTimeZone);
            }
            _result.setTimeZone(_tmpTimeZone);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            _result.setUpdated(_tmpUpdated);
            _result.setLocation(_tmpLocation);
            _result.setSettings(_tmpSettings);
          } else {
            // null here signals either an unknown id or a row that is too old; the two cases
            // cannot be told apart from the result.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor closes each refresh; the statement with its two bound values lives on until
          // finalize.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Releases the pooled statement once this Callable is collected, as in the other LiveData
        // queries.
        _statement.release();
      }
    });
  }

  // Same SQL and mapping as findByIdAsEntity: a blocking read that returns null when the id is
  // absent and ignores updated.
  @Override
  public Zone getZoneById(final long id) {
    final String _sql = "SELECT * FROM zones WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Throws before querying if called inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "info");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfNearby = CursorUtil.getColumnIndexOrThrow(_cursor, "nearby");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfOperatorName = CursorUtil.getColumnIndexOrThrow(_cursor, "operatorName");
      final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumber");
      final int _cursorIndexOfPaymentMethods = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentMethods");
      final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZone");
      final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfCc = CursorUtil.getColumnIndexOrThrow(_cursor, "cc");
      final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
      final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
      final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
      final int _cursorIndexOfPostalCode = CursorUtil.getColumnIndexOrThrow(_cursor, "postalCode");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfAlphaNumericSpacesEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "alphaNumericSpacesEnabled");
      final int _cursorIndexOfExtensionsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "extensionsEnabled");
      final int _cursorIndexOfStopParkingEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "stopParkingEnabled");
      final int _cursorIndexOfSmsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "smsEnabled");
      final int _cursorIndexOfSmsReceiptsEnabledByDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "smsReceiptsEnabledByDefault");
      final int _cursorIndexOfSmsRemindersEnabledByDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "smsRemindersEnabledByDefault");
      final int _cursorIndexOfParkingEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "parkingEnabled");
      final Zone _result;
      // Maps only the first row and returns null for an empty result, matching findByIdAsEntity.
      if(_cursor.moveToFirst()) {
        final Location _tmpLocation;
        if (! (_cursor.isNull(_cursorIndexOfAddress) && _cursor.isNull(_cursorIndexOfCc) && _cursor.isNull(_cursorIndexOfCity) && _cursor.isNull(_cursorIndexOfCountry) && _cursor.isNull(_cursorIndexOfLat) && _cursor.isNull(_cursorIndexOfLng) && _cursor.isNull(_cursorIndexOfPostalCode) && _cursor.isNull(_cursorIndexOfState))) {
          final String _tmpAddress;
          if (_cursor.isNull(_cursorIndexOfAddress)) {
            _tmpAddress = null;
          } else {
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
          }
          final String _tmpCc;
          if (_cursor.isNull(_cursorIndexOfCc)) {
            _tmpCc = null;
          } else {
            _tmpCc = _cursor.getString(_cursorIndexOfCc);
          }
          final String _tmpCity;
          if (_cursor.isNull(_cursorIndexOfCity)) {
            _tmpCity = null;
          } else {
            _tmpCity = _cursor.getString(_cursorIndexOfCity);
          }
          final String _tmpCountry;
          if (_cursor.isNull(_cursorIndexOfCountry)) {
            _tmpCountry = null;
          } else {
            _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
          }
          final double _tmpLat;
          _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
          final double _tmpLng;
          _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
          final String _tmpPostalCode;
          if (_cursor.isNull(_cursorIndexOfPostalCode)) {
            _tmpPostalCode = null;
          } else {
            _tmpPostalCode = _cursor.getString(_cursorIndexOfPostalCode);
          }
          final String _tmpState;
          if (_cursor.isNull(_cursorIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _cursor.getString(_cursorIndexOfState);
          }
          _tmpLocation = new Location(_tmpAddress,_tmpCc,_tmpCity,_tmpCountry,_tmpLat,_tmpLng,_tmpPostalCode,_tmpState);
        }  else  {
          _tmpLocation = null;
        }
        final Zone.Settings _tmpSettings;
        if (! (_cursor.isNull(_cursorIndexOfAlphaNumericSpacesEnabled) && _cursor.isNull(_cursorIndexOfExtensionsEnabled) && _cursor.isNull(_cursorIndexOfStopParkingEnabled) && _cursor.isNull(_cursorIndexOfSmsEnabled) && _cursor.isNull(_cursorIndexOfSmsReceiptsEnabledByDefault) && _cursor.isNull(_cursorIndexOfSmsRemindersEnabledByDefault) && _cursor.isNull(_cursorIndexOfParkingEnabled))) {
          final boolean _tmpAlphaNumericSpacesEnabled;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfAlphaNumericSpacesEnabled);
          _tmpAlphaNumericSpacesEnabled = _tmp != 0;
          final boolean _tmpExtensionsEnabled;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfExtensionsEnabled);
          _tmpExtensionsEnabled = _tmp_1 != 0;
          final boolean _tmpStopParkingEnabled;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfStopParkingEnabled);
          _tmpStopParkingEnabled = _tmp_2 != 0;
          final boolean _tmpSmsEnabled;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfSmsEnabled);
          _tmpSmsEnabled = _tmp_3 != 0;
          final boolean _tmpSmsReceiptsEnabledByDefault;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfSmsReceiptsEnabledByDefault);
          _tmpSmsReceiptsEnabledByDefault = _tmp_4 != 0;
          final boolean _tmpSmsRemindersEnabledByDefault;
          final int _tmp_5;
          _tmp_5 = _cursor.getInt(_cursorIndexOfSmsRemindersEnabledByDefault);
          _tmpSmsRemindersEnabledByDefault = _tmp_5 != 0;
          final boolean _tmpParkingEnabled;
          final int _tmp_6;
          _tmp_6 = _cursor.getInt(_cursorIndexOfParkingEnabled);
          _tmpParkingEnabled = _tmp_6 != 0;
          _tmpSettings = new Zone.Settings(_tmpAlphaNumericSpacesEnabled,_tmpExtensionsEnabled,_tmpStopParkingEnabled,_tmpSmsEnabled,_tmpSmsReceiptsEnabledByDefault,_tmpSmsRemindersEnabledByDefault,_tmpParkingEnabled);
        }  else  {
          _tmpSettings = null;
        }
        _result = new Zone();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpInfo;
        if (_cursor.isNull(_cursorIndexOfInfo)) {
          _tmpInfo = null;
        } else {
          _tmpInfo = _cursor.getString(_cursorIndexOfInfo);
        }
        _result.setInfo(_tmpInfo);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _result.setType(_tmpType);
        final boolean _tmpNearby;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfNearby);
        _tmpNearby = _tmp_7 != 0;
        _result.setNearby(_tmpNearby);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _result.setName(_tmpName);
        final String _tmpNumber;
        if (_cursor.isNull(_cursorIndexOfNumber)) {
          _tmpNumber = null;
        } else {
          _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        }
        _result.setNumber(_tmpNumber);
        final String _tmpOperatorName;
        if (_cursor.isNull(_cursorIndexOfOperatorName)) {
          _tmpOperatorName = null;
        } else {
          _tmpOperatorName = _cursor.getString(_cursorIndexOfOperatorName);
        }
        _result.setOperatorName(_tmpOperatorName);
        final String _tmpPhoneNumber;
        if (_cursor.isNull(_cursorIndexOfPhoneNumber)) {
          _tmpPhoneNumber = null;
        } else {
          _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
        }
        _result.setPhoneNumber(_tmpPhoneNumber);
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfPaymentMethods)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfPaymentMethods);
        }
        final ArrayList<String> _tmpPaymentMethods;
        _tmpPaymentMethods = StringArrayListTypeConverter.INSTANCE.fromString(_tmp_8);
        _result.setPaymentMethods(_tmpPaymentMethods);
        final String _tmpTimeZone;
        if (_cursor.isNull(_cursorIndexOfTimeZone)) {
          _tmpTimeZone = null;
        } else {
          _tmpTimeZone = _cursor.getString(_cursorIndexOfTimeZone);
        }
        _result.setTimeZone(_tmpTimeZone);
        final long _tmpUpdated;
        _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
        _result.setUpdated(_tmpUpdated);
        _result.setLocation(_tmpLocation);
        _result.setSettings(_tmpSettings);
      } else {
        // A missing id yields null, so callers must handle that case.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Both the cursor and the pooled statement are released in finally, so they are freed even
      // if mapping throws.
      _statement.release();
    }
  }

  // LiveData of the availability row for one zone, emitted only when its updated is strictly newer
  // than minTime. It watches zones_availability, not zones, so zone inserts or deletes do not make
  // it query again.
  @Override
  public LiveData<ZoneAvailability> getZoneAvailability(final long zoneId, final long minTime) {
    // isOpen IS NOT NULL removes only rows whose isOpen is NULL; rows inserted through this DAO
    // never are. LIMIT 1 caps the result so at most one row is read.
    final String _sql = "SELECT * FROM zones_availability WHERE id = ? AND isOpen IS NOT NULL AND updated > ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, zoneId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, minTime);
    return __db.getInvalidationTracker().createLiveData(new String[]{"zones_availability"}, false, new Callable<ZoneAvailability>() {
      @Override
      public ZoneAvailability call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Only four columns are resolved here, matching the four written by the availability
          // adapter.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfIsOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "isOpen");
          final int _cursorIndexOfNotifications = CursorUtil.getColumnIndexOrThrow(_cursor, "notifications");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final ZoneAvailability _result;
          // An empty result, meaning an unknown zone or a stale row, emits null.
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final boolean _tmpIsOpen;
            final int _tmp;
            // isOpen comes back as stored value != 0, the reverse of the adapter's 1 or 0.
            _tmp = _cursor.getInt(_cursorIndexOfIsOpen);
            _tmpIsOpen = _tmp != 0;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfNotifications)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfNotifications);
            }
            final ArrayList<Notification> _tmpNotifications;
            // The JSON text, or null, goes to fromJsonString, which decides what list a NULL
            // column becomes.
            _tmpNotifications = NotificationTypeConverter.INSTANCE.fromJsonString(_tmp_1);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            // Built through its constructor in the order id, isOpen, notifications, updated,
            // matching the adapter's column order.
            _result = new ZoneAvailability(_tmpId,_tmpIsOpen,_tmpNotifications,_tmpUpdated);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closes the cursor each refresh; the statement is released in finalize below.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // LiveData of zones whose nearby flag is 1. The query has no ORDER BY, so the list order is
  // whatever SQLite returns. It refreshes after clearNearbyZones, updateNearby, deleteAllZones or
  // any zone insert.
  @Override
  public LiveData<List<Zone>> getNearbyZones() {
    // Matching on exactly 1 relies on bind and clearNearbyZones storing only 1 or 0 in this
    // column.
    final String _sql = "SELECT * From zones WHERE nearby = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"zones"}, false, new Callable<List<Zone>>() {
      @Override
      public List<Zone> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "info");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfNearby = CursorUtil.getColumnIndexOrThrow(_cursor, "nearby");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfOperatorName = CursorUtil.getColumnIndexOrThrow(_cursor, "operatorName");
          final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumber");
          final int _cursorIndexOfPaymentMethods = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentMethods");
          final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZone");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfCc = CursorUtil.getColumnIndexOrThrow(_cursor, "cc");
          final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
          final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
          final int _cursorIndexOfPostalCode = CursorUtil.getColumnIndexOrThrow(_cursor, "postalCode");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfAlphaNumericSpacesEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "alphaNumericSpacesEnabled");
          final int _cursorIndexOfExtensionsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "extensionsEnabled");
          final int _cursorIndexOfStopParkingEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "stopParkingEnabled");
          final int _cursorIndexOfSmsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "smsEnabled");
          final int _cursorIndexOfSmsReceiptsEnabledByDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "smsReceiptsEnabledByDefault");
          final int _cursorIndexOfSmsRemindersEnabledByDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "smsRemindersEnabledByDefault");
          final int _cursorIndexOfParkingEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "parkingEnabled");
          // With no nearby zones the list is empty, which is also what observers see right after
          // clearNearbyZones commits.
          final List<Zone> _result = new ArrayList<Zone>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Zone _item;
            final Location _tmpLocation;
            // Each row goes through the same location and settings rebuilding as getAll.
            if (! (_cursor.isNull(_cursorIndexOfAddress) && _cursor.isNull(_cursorIndexOfCc) && _cursor.isNull(_cursorIndexOfCity) && _cursor.isNull(_cursorIndexOfCountry) && _cursor.isNull(_cursorIndexOfLat) && _cursor.isNull(_cursorIndexOfLng) && _cursor.isNull(_cursorIndexOfPostalCode) && _cursor.isNull(_cursorIndexOfState))) {
              final String _tmpAddress;
              if (_cursor.isNull(_cursorIndexOfAddress)) {
                _tmpAddress = null;
              } else {
                _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
              }
              final String _tmpCc;
              if (_cursor.isNull(_cursorIndexOfCc)) {
                _tmpCc = null;
              } else {
                _tmpCc = _cursor.getString(_cursorIndexOfCc);
              }
              final String _tmpCity;
              if (_cursor.isNull(_cursorIndexOfCity)) {
                _tmpCity = null;
              } else {
                _tmpCity = _cursor.getString(_cursorIndexOfCity);
              }
              final String _tmpCountry;
              if (_cursor.isNull(_cursorIndexOfCountry)) {
                _tmpCountry = null;
              } else {
                _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
              }
              final double _tmpLat;
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
              final double _tmpLng;
              _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
              final String _tmpPostalCode;
              if (_cursor.isNull(_cursorIndexOfPostalCode)) {
                _tmpPostalCode = null;
              } else {
                _tmpPostalCode = _cursor.getString(_cursorIndexOfPostalCode);
              }
              final String _tmpState;
              if (_cursor.isNull(_cursorIndexOfState)) {
                _tmpState = null;
              } else {
                _tmpState = _cursor.getString(_cursorIndexOfState);
              }
              _tmpLocation = new Location(_tmpAddress,_tmpCc,_tmpCity,_tmpCountry,_tmpLat,_tmpLng,_tmpPostalCode,_tmpState);
            }  else  {
              _tmpLocation = null;
            }
            final Zone.Settings _tmpSettings;
            if (! (_cursor.isNull(_cursorIndexOfAlphaNumericSpacesEnabled) && _cursor.isNull(_cursorIndexOfExtensionsEnabled) && _cursor.isNull(_cursorIndexOfStopParkingEnabled) && _cursor.isNull(_cursorIndexOfSmsEnabled) && _cursor.isNull(_cursorIndexOfSmsReceiptsEnabledByDefault) && _cursor.isNull(_cursorIndexOfSmsRemindersEnabledByDefault) && _cursor.isNull(_cursorIndexOfParkingEnabled))) {
              final boolean _tmpAlphaNumericSpacesEnabled;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfAlphaNumericSpacesEnabled);
              _tmpAlphaNumericSpacesEnabled = _tmp != 0;
              final boolean _tmpExtensionsEnabled;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfExtensionsEnabled);
              _tmpExtensionsEnabled = _tmp_1 != 0;
              final boolean _tmpStopParkingEnabled;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfStopParkingEnabled);
              _tmpStopParkingEnabled = _tmp_2 != 0;
              final boolean _tmpSmsEnabled;
              final int _tmp_3;
              _tmp_3 = _cursor.getInt(_cursorIndexOfSmsEnabled);
              _tmpSmsEnabled = _tmp_3 != 0;
              final boolean _tmpSmsReceiptsEnabledByDefault;
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfSmsReceiptsEnabledByDefault);
              _tmpSmsReceiptsEnabledByDefault = _tmp_4 != 0;
              final boolean _tmpSmsRemindersEnabledByDefault;
              final int _tmp_5;
              _tmp_5 = _cursor.getInt(_cursorIndexOfSmsRemindersEnabledByDefault);
              _tmpSmsRemindersEnabledByDefault = _tmp_5 != 0;
              final boolean _tmpParkingEnabled;
              final int _tmp_6;
              _tmp_6 = _cursor.getInt(_cursorIndexOfParkingEnabled);
              _tmpParkingEnabled = _tmp_6 != 0;
              _tmpSettings = new Zone.Settings(_tmpAlphaNumericSpacesEnabled,_tmpExtensionsEnabled,_tmpStopParkingEnabled,_tmpSmsEnabled,_tmpSmsReceiptsEnabledByDefault,_tmpSmsRemindersEnabledByDefault,_tmpParkingEnabled);
            }  else  {
              _tmpSettings = null;
            }
            _item = new Zone();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpInfo;
            if (_cursor.isNull(_cursorIndexOfInfo)) {
              _tmpInfo = null;
            } else {
              _tmpInfo = _cursor.getString(_cursorIndexOfInfo);
            }
            _item.setInfo(_tmpInfo);
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            _item.setType(_tmpType);
            final boolean _tmpNearby;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfNearby);
            _tmpNearby = _tmp_7 != 0;
            // nearby is still mapped here even though the filter guarantees it reads back as true.
            _item.setNearby(_tmpNearby);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            _item.setName(_tmpName);
            final String _tmpNumber;
            if (_cursor.isNull(_cursorIndexOfNumber)) {
              _tmpNumber = null;
            } else {
              _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            }
            _item.setNumber(_tmpNumber);
            final String _tmpOperatorName;
            if (_cursor.isNull(_cursorIndexOfOperatorName)) {
              _tmpOperatorName = null;
            } else {
              _tmpOperatorName = _cursor.getString(_cursorIndexOfOperatorName);
            }
            _item.setOperatorName(_tmpOperatorName);
            final String _tmpPhoneNumber;
            if (_cursor.isNull(_cursorIndexOfPhoneNumber)) {
              _tmpPhoneNumber = null;
            } else {
              _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
            }
            _item.setPhoneNumber(_tmpPhoneNumber);
            final String _tmp_8;
            if (_cursor.isNull(_cursorIndexOfPaymentMethods)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getString(_cursorIndexOfPaymentMethods);
            }
            final ArrayList<String> _tmpPaymentMethods;
            _tmpPaymentMethods = StringArrayListTypeConverter.INSTANCE.fromString(_tmp_8);
            _item.setPaymentMethods(_tmpPaymentMethods);
            final String _tmpTimeZone;
            if (_cursor.isNull(_cursorIndexOfTimeZone)) {
              _tmpTimeZone = null;
            } else {
              _tmpTimeZone = _cursor.getString(_cursorIndexOfTimeZone);
            }
            _item.setTimeZone(_tmpTimeZone);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            _item.setUpdated(_tmpUpdated);
            _item.setLocation(_tmpLocation);
            _item.setSettings(_tmpSettings);
            // Appended in cursor order, since no sort was requested.
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Releases the statement when the Callable is collected; until then each refresh reuses
        // it.
        _statement.release();
      }
    });
  }

  // LiveData list of zones with this exact number and updated strictly newer than minTime. Unlike
  // the id lookups, a number can match several rows, so every match is mapped.
  @Override
  public LiveData<List<Zone>> findByNumber(final String number, final long minTime) {
    final String _sql = "SELECT * FROM zones WHERE number = ? AND updated > ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null number is bound as SQL NULL. Because number = NULL is never true in SQL, this
    // LiveData then always emits an empty list, even for zones stored with a NULL number.
    if (number == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, number);
    }
    _argIndex = 2;
    // The freshness cutoff works as in findById: updated must be strictly greater, so a row
    // stamped exactly minTime is left out.
    _statement.bindLong(_argIndex, minTime);
    // Watches zones, so an insert that refreshes a zone's updated past minTime makes the zone
    // appear on the next emission.
    return __db.getInvalidationTracker().createLiveData(new String[]{"zones"}, false, new Callable<List<Zone>>() {
      @Override
      public List<Zone> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "info");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfNearby = CursorUtil.getColumnIndexOrThrow(_cursor, "nearby");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfOperatorName = CursorUtil.getColumnIndexOrThrow(_cursor, "operatorName");
          final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumber");
          final int _cursorIndexOfPaymentMethods = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentMethods");
          final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZone");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfCc = CursorUtil.getColumnIndexOrThrow(_cursor, "cc");
          final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
          final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
          final int _cursorIndexOfPostalCode = CursorUtil.getColumnIndexOrThrow(_cursor, "postalCode");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfAlphaNumericSpacesEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "alphaNumericSpacesEnabled");
          final int _cursorIndexOfExtensionsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "extensionsEnabled");
          final int _cursorIndexOfStopParkingEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "stopParkingEnabled");
          final int _cursorIndexOfSmsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "smsEnabled");
          final int _cursorIndexOfSmsReceiptsEnabledByDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "smsReceiptsEnabledByDefault");
          final int _cursorIndexOfSmsRemindersEnabledByDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "smsRemindersEnabledByDefault");
          final int _cursorIndexOfParkingEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "parkingEnabled");
          // No matches give an empty list, never null, unlike the single-zone lookups.
          final List<Zone> _result = new ArrayList<Zone>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Zone _item;
            final Location _tmpLocation;
            // Rebuilds location and settings per row using the same all-NULL tests as the other
            // readers.
            if (! (_cursor.isNull(_cursorIndexOfAddress) && _cursor.isNull(_cursorIndexOfCc) && _cursor.isNull(_cursorIndexOfCity) && _cursor.isNull(_cursorIndexOfCountry) && _cursor.isNull(_cursorIndexOfLat) && _cursor.isNull(_cursorIndexOfLng) && _cursor.isNull(_cursorIndexOfPostalCode) && _cursor.isNull(_cursorIndexOfState))) {
              final String _tmpAddress;
              if (_cursor.isNull(_cursorIndexOfAddress)) {
                _tmpAddress = null;
              } else {
                _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
              }
              final String _tmpCc;
              if (_cursor.isNull(_cursorIndexOfCc)) {
                _tmpCc = null;
              } else {
                _tmpCc = _cursor.getString(_cursorIndexOfCc);
              }
              final String _tmpCity;
              if (_cursor.isNull(_cursorIndexOfCity)) {
                _tmpCity = null;
              } else {
                _tmpCity = _cursor.getString(_cursorIndexOfCity);
              }
              final String _tmpCountry;
              if (_cursor.isNull(_cursorIndexOfCountry)) {
                _tmpCountry = null;
              } else {
                _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
              }
              final double _tmpLat;
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
              final double _tmpLng;
              _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
              final String _tmpPostalCode;
              if (_cursor.isNull(_cursorIndexOfPostalCode)) {
                _tmpPostalCode = null;
              } else {
                _tmpPostalCode = _cursor.getString(_cursorIndexOfPostalCode);
              }
              final String _tmpState;
              if (_cursor.isNull(_cursorIndexOfState)) {
                _tmpState = null;
              } else {
                _tmpState = _cursor.getString(_cursorIndexOfState);
              }
              _tmpLocation = new Location(_tmpAddress,_tmpCc,_tmpCity,_tmpCountry,_tmpLat,_tmpLng,_tmpPostalCode,_tmpState);
            }  else  {
              _tmpLocation = null;
            }
            final Zone.Settings _tmpSettings;
            if (! (_cursor.isNull(_cursorIndexOfAlphaNumericSpacesEnabled) && _cursor.isNull(_cursorIndexOfExtensionsEnabled) && _cursor.isNull(_cursorIndexOfStopParkingEnabled) && _cursor.isNull(_cursorIndexOfSmsEnabled) && _cursor.isNull(_cursorIndexOfSmsReceiptsEnabledByDefault) && _cursor.isNull(_cursorIndexOfSmsRemindersEnabledByDefault) && _cursor.isNull(_cursorIndexOfParkingEnabled))) {
              final boolean _tmpAlphaNumericSpacesEnabled;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfAlphaNumericSpacesEnabled);
              _tmpAlphaNumericSpacesEnabled = _tmp != 0;
              final boolean _tmpExtensionsEnabled;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfExtensionsEnabled);
              _tmpExtensionsEnabled = _tmp_1 != 0;
              final boolean _tmpStopParkingEnabled;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfStopParkingEnabled);
              _tmpStopParkingEnabled = _tmp_2 != 0;
              final boolean _tmpSmsEnabled;
              final int _tmp_3;
              _tmp_3 = _cursor.getInt(_cursorIndexOfSmsEnabled);
              _tmpSmsEnabled = _tmp_3 != 0;
              final boolean _tmpSmsReceiptsEnabledByDefault;
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfSmsReceiptsEnabledByDefault);
              _tmpSmsReceiptsEnabledByDefault = _tmp_4 != 0;
              final boolean _tmpSmsRemindersEnabledByDefault;
              final int _tmp_5;
              _tmp_5 = _cursor.getInt(_cursorIndexOfSmsRemindersEnabledByDefault);
              _tmpSmsRemindersEnabledByDefault = _tmp_5 != 0;
              final boolean _tmpParkingEnabled;
              final int _tmp_6;
              _tmp_6 = _cursor.getInt(_cursorIndexOfParkingEnabled);
              _tmpParkingEnabled = _tmp_6 != 0;
              _tmpSettings = new Zone.Settings(_tmpAlphaNumericSpacesEnabled,_tmpExtensionsEnabled,_tmpStopParkingEnabled,_tmpSmsEnabled,_tmpSmsReceiptsEnabledByDefault,_tmpSmsRemindersEnabledByDefault,_tmpParkingEnabled);
            }  else  {
              _tmpSettings = null;
            }
            _item = new Zone();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpInfo;
            if (_cursor.isNull(_cursorIndexOfInfo)) {
              _tmpInfo = null;
            } else {
              _tmpInfo = _cursor.getString(_cursorIndexOfInfo);
            }
            _item.setInfo(_tmpInfo);
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            _item.setType(_tmpType);
            final boolean _tmpNearby;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfNearby);
            _tmpNearby = _tmp_7 != 0;
            _item.setNearby(_tmpNearby);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            _item.setName(_tmpName);
            final String _tmpNumber;
            if (_cursor.isNull(_cursorIndexOfNumber)) {
              _tmpNumber = null;
            } else {
              _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            }
            _item.setNumber(_tmpNumber);
            final String _tmpOperatorName;
            if (_cursor.isNull(_cursorIndexOfOperatorName)) {
              _tmpOperatorName = null;
            } else {
              _tmpOperatorName = _cursor.getString(_cursorIndexOfOperatorName);
            }
            _item.setOperatorName(_tmpOperatorName);
            final String _tmpPhoneNumber;
            if (_cursor.isNull(_cursorIndexOfPhoneNumber)) {
              _tmpPhoneNumber = null;
            } else {
              _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
            }
            _item.setPhoneNumber(_tmpPhoneNumber);
            final String _tmp_8;
            if (_cursor.isNull(_cursorIndexOfPaymentMethods)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getString(_cursorIndexOfPaymentMethods);
            }
            final ArrayList<String> _tmpPaymentMethods;
            _tmpPaymentMethods = StringArrayListTypeConverter.INSTANCE.fromString(_tmp_8);
            _item.setPaymentMethods(_tmpPaymentMethods);
            final String _tmpTimeZone;
            if (_cursor.isNull(_cursorIndexOfTimeZone)) {
              _tmpTimeZone = null;
            } else {
              _tmpTimeZone = _cursor.getString(_cursorIndexOfTimeZone);
            }
            _item.setTimeZone(_tmpTimeZone);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            _item.setUpdated(_tmpUpdated);
            _item.setLocation(_tmpLocation);
            _item.setSettings(_tmpSettings);
            // Items are added in cursor order; the query sets no order among zones sharing a
            // number.
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed on every refresh, including when mapping throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Hands the statement back to Room's pool only when the Callable is collected, matching
        // the other LiveData queries.
        _statement.release();
      }
    });
  }
}
