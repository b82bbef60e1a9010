/*
 * Implements SpaceDao on Room. The constructor builds insert, delete and update adapters for
 * spaces, an insert adapter for spaces_availability and one shared DELETE statement, all tied to
 * the same RoomDatabase. Each write runs in its own transaction on the calling thread and commits
 * only if the statement finishes without throwing. Each read binds its arguments up front and
 * returns LiveData from the invalidation tracker, which reruns the query when its table changes
 * and maps cursor rows to Space or SpaceAvailability objects. Notification lists are stored as a
 * JSON string column through NotificationTypeConverter.
 */
package io.parking.core.data.space;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import io.parking.core.data.zone.Notification;
import io.parking.core.data.zone.NotificationTypeConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SpaceDao_Impl extends SpaceDao {
  // Single database handle shared by every adapter, statement and query below.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Space> __insertionAdapterOfSpace;

  private final EntityInsertionAdapter<SpaceAvailability> __insertionAdapterOfSpaceAvailability;

  private final EntityDeletionOrUpdateAdapter<Space> __deletionAdapterOfSpace;

  private final EntityDeletionOrUpdateAdapter<Space> __updateAdapterOfSpace;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public SpaceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // With INSERT OR REPLACE, a Space that collides with an existing row on a key or unique
    // constraint replaces that row instead of failing, so insert also acts as an upsert.
    this.__insertionAdapterOfSpace = new EntityInsertionAdapter<Space>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `spaces` (`id`,`zoneId`,`spacePolicy`,`number`,`updated`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Space value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getZoneId());
        // Nullable strings need bindNull. spacePolicy and number are null-checked, while id,
        // zoneId and updated go straight to bindLong.
        if (value.getSpacePolicy() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSpacePolicy());
        }
        if (value.getNumber() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getNumber());
        }
        stmt.bindLong(5, value.getUpdated());
      }
    };
    // Availability rows follow the same replace-on-conflict rule. The boolean and the notification
    // list must be converted before they can be bound.
    this.__insertionAdapterOfSpaceAvailability = new EntityInsertionAdapter<SpaceAvailability>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `spaces_availability` (`id`,`isOpen`,`notifications`,`updated`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SpaceAvailability value) {
        stmt.bindLong(1, value.getId());
        final int _tmp;
        // SQLite has no boolean type, so isOpen is stored as 1 or 0.
        _tmp = value.isOpen() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        final String _tmp_1;
        // The notification list is turned into one JSON string, and a null result from the
        // converter is stored as SQL NULL.
        _tmp_1 = NotificationTypeConverter.INSTANCE.toJsonString(value.getNotifications());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_1);
        }
        stmt.bindLong(4, value.getUpdated());
      }
    };
    // Deletes by id alone; every other field of the passed Space is ignored.
    this.__deletionAdapterOfSpace = new EntityDeletionOrUpdateAdapter<Space>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `spaces` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Space value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // UPDATE OR ABORT stops this statement on a constraint conflict. The row is found by the
    // object's own id, so a Space whose id has no stored row changes nothing.
    this.__updateAdapterOfSpace = new EntityDeletionOrUpdateAdapter<Space>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `spaces` SET `id` = ?,`zoneId` = ?,`spacePolicy` = ?,`number` = ?,`updated` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Space value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getZoneId());
        if (value.getSpacePolicy() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSpacePolicy());
        }
        if (value.getNumber() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getNumber());
        }
        stmt.bindLong(5, value.getUpdated());
        // The sixth parameter is the WHERE id. Because it comes from the same getId as parameter
        // 1, the row keeps its key.
        stmt.bindLong(6, value.getId());
      }
    };
    // One reusable statement for deleteAll. acquire and release let Room share one compiled
    // statement between calls.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM spaces";
        return _query;
      }
    };
  }

  @Override
  public void deleteAll() {
    // Throws if called inside a suspending coroutine transaction, where this blocking write is not
    // allowed.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    // The statement is released in finally after endTransaction, so it returns to the pool even
    // when the delete throws. If setTransactionSuccessful is never reached, endTransaction rolls
    // the delete back.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<List<Space>> getAll(final long zoneId, final long updated) {
    // CAST(number AS INTEGER) sorts by numeric value. Numbers "10", "1A" and "2" come out as 1A
    // (cast to 1), 2, 10 instead of the text order 10, 1A, 2. Only rows whose updated is strictly
    // greater than the argument are returned.
    final String _sql = "SELECT * From spaces where zoneId = ? AND updated > ? ORDER BY CAST(number AS INTEGER)";
    // The statement is bound once here and reused each time the LiveData reruns the query. It is
    // released only when the Callable below is finalized.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, zoneId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, updated);
    // Watches only the spaces table. false runs the query outside a transaction, and each change
    // to spaces reruns call and emits a new list.
    return __db.getInvalidationTracker().createLiveData(new String[]{"spaces"}, false, new Callable<List<Space>>() {
      @Override
      public List<Space> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name on each run, so a missing column throws here
          // instead of reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfZoneId = CursorUtil.getColumnIndexOrThrow(_cursor, "zoneId");
          final int _cursorIndexOfSpacePolicy = CursorUtil.getColumnIndexOrThrow(_cursor, "spacePolicy");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          // A query with no matching rows gives an empty list, never null.
          final List<Space> _result = new ArrayList<Space>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Space _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpZoneId;
            _tmpZoneId = _cursor.getLong(_cursorIndexOfZoneId);
            final String _tmpSpacePolicy;
            // A NULL text column maps to a null field, not an empty string.
            if (_cursor.isNull(_cursorIndexOfSpacePolicy)) {
              _tmpSpacePolicy = null;
            } else {
              _tmpSpacePolicy = _cursor.getString(_cursorIndexOfSpacePolicy);
            }
            final String _tmpNumber;
            if (_cursor.isNull(_cursorIndexOfNumber)) {
              _tmpNumber = null;
            } else {
              _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            }
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            _item = new Space(_tmpId,_tmpZoneId,_tmpSpacePolicy,_tmpNumber,_tmpUpdated);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<Space> getSpace(final long zoneId, final long id) {
    final String _sql = "SELECT * From spaces where zoneId = ?  and id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, zoneId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, id);
    return __db.getInvalidationTracker().createLiveData(new String[]{"spaces"}, false, new Callable<Space>() {
      @Override
      public Space call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfZoneId = CursorUtil.getColumnIndexOrThrow(_cursor, "zoneId");
          final int _cursorIndexOfSpacePolicy = CursorUtil.getColumnIndexOrThrow(_cursor, "spacePolicy");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final Space _result;
          // Only the first row is read. With no match the LiveData emits null, so observers must
          // handle a null Space.
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpZoneId;
            _tmpZoneId = _cursor.getLong(_cursorIndexOfZoneId);
            final String _tmpSpacePolicy;
            if (_cursor.isNull(_cursorIndexOfSpacePolicy)) {
              _tmpSpacePolicy = null;
            } else {
              _tmpSpacePolicy = _cursor.getString(_cursorIndexOfSpacePolicy);
            }
            final String _tmpNumber;
            if (_cursor.isNull(_cursorIndexOfNumber)) {
              _tmpNumber = null;
            } else {
              _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            }
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            _result = new Space(_tmpId,_tmpZoneId,_tmpSpacePolicy,_tmpNumber,_tmpUpdated);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<SpaceAvailability> getSpaceAvailability(final long id, final long updated) {
    // The row is returned only if its updated value is newer than the cutoff. An older row counts
    // as no row and yields null.
    final String _sql = "SELECT * From spaces_availability where id = ? AND updated > ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, updated);
    return __db.getInvalidationTracker().createLiveData(new String[]{"spaces_availability"}, false, new Callable<SpaceAvailability>() {
      @Override
      public SpaceAvailability call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfIsOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "isOpen");
          final int _cursorIndexOfNotifications = CursorUtil.getColumnIndexOrThrow(_cursor, "notifications");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final SpaceAvailability _result;
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final boolean _tmpIsOpen;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsOpen);
            // Any nonzero stored value reads as open, which fits the 1 or 0 written by the insert
            // adapter.
            _tmpIsOpen = _tmp != 0;
            final ArrayList<Notification> _tmpNotifications;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfNotifications)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfNotifications);
            }
            // The converter is called even when the column is NULL, so what a missing list becomes
            // is up to NotificationTypeConverter.
            _tmpNotifications = NotificationTypeConverter.INSTANCE.fromJsonString(_tmp_1);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            _result = new SpaceAvailability(_tmpId,_tmpIsOpen,_tmpNotifications,_tmpUpdated);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<Space> getSpaceByNumber(final long zoneId, final String number) {
    // Compares number to the stored value with plain equality, not through the CAST that getAll
    // uses for ordering.
    final String _sql = "SELECT * From spaces where zoneId = ?  and number = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, zoneId);
    _argIndex = 2;
    // A null number binds NULL, and number = NULL is never true in SQL, so such a call always
    // emits null.
    if (number == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, number);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"spaces"}, false, new Callable<Space>() {
      @Override
      public Space call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfZoneId = CursorUtil.getColumnIndexOrThrow(_cursor, "zoneId");
          final int _cursorIndexOfSpacePolicy = CursorUtil.getColumnIndexOrThrow(_cursor, "spacePolicy");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final Space _result;
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpZoneId;
            _tmpZoneId = _cursor.getLong(_cursorIndexOfZoneId);
            final String _tmpSpacePolicy;
            if (_cursor.isNull(_cursorIndexOfSpacePolicy)) {
              _tmpSpacePolicy = null;
            } else {
              _tmpSpacePolicy = _cursor.getString(_cursorIndexOfSpacePolicy);
            }
            final String _tmpNumber;
            if (_cursor.isNull(_cursorIndexOfNumber)) {
              _tmpNumber = null;
            } else {
              _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            }
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            _result = new Space(_tmpId,_tmpZoneId,_tmpSpacePolicy,_tmpNumber,_tmpUpdated);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public void delete(final Space space) {
    // Wrapping the adapter call in a transaction makes the delete atomic. An exception skips
    // setTransactionSuccessful, and endTransaction then rolls it back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfSpace.handle(space);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Space space) {
    // Same transaction pattern as delete. The handle call reports no error when no row matches the
    // id.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfSpace.handle(space);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insert(final Space vararg) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id that SQLite reports for the insert or the replacing write.
      long _result = __insertionAdapterOfSpace.insertAndReturnId(vararg);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Long[] insert(final Space... vararg) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every space in the array is written in one transaction, so a failure partway through rolls
      // back the whole batch. Ids come back boxed, in argument order.
      Long[] _result = __insertionAdapterOfSpace.insertAndReturnIdsArrayBox(vararg);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final SpaceAvailability vararg) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns no id. An availability row that collides with a stored one replaces it.
      __insertionAdapterOfSpaceAvailability.insert(vararg);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Tells Room this DAO needs no converters supplied by the database; the notification conversion
  // above goes straight through NotificationTypeConverter.INSTANCE.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
