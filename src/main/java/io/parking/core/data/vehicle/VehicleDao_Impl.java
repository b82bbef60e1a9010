/*
 * Implements the vehicles DAO against a RoomDatabase. Inserts go through one insertion adapter
 * whose INSERT OR REPLACE overwrites any row with the same id, and deletes reuse two shared
 * prepared statements. Reads return LiveData from the invalidation tracker. Each write wraps its
 * statement in begin, setTransactionSuccessful and endTransaction, so a thrown exception rolls the
 * change back. Both queries watch the vehicles table, so any write here makes active observers run
 * their query again, and both map rows through one cursor-to-Vehicle helper. replaceAll runs the
 * base class's delete-then-insert inside an outer transaction, so the two steps commit together or
 * not at all.
 */
package io.parking.core.data.vehicle;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.parking.core.data.jurisdiction.Jurisdiction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room data access for the vehicles table, hand-written as the processor would write it. The
 * jurisdiction is flattened into the jurisdictionName, jurisdictionCountryCode and
 * jurisdictionSubdivision columns.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class VehicleDao_Impl extends VehicleDao {
  private final RoomDatabase __db;

  // Binds a Vehicle to six positional parameters in the column order of createQuery; the same
  // adapter serves the single insert and the list insert.
  private final EntityInsertionAdapter<Vehicle> __insertionAdapterOfVehicle;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public VehicleDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVehicle = new EntityInsertionAdapter<Vehicle>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE matches the DAO's REPLACE conflict strategy: a vehicle whose id already
        // exists replaces the old row instead of failing.
        return "INSERT OR REPLACE INTO `vehicles` (`id`,`nickname`,`licensePlateNumber`,`jurisdictionName`,`jurisdictionCountryCode`,`jurisdictionSubdivision`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Vehicle value) {
        stmt.bindLong(1, value.getId());
        // Only the nickname and the subdivision may be null, so only those two get a bindNull
        // branch; the plate, jurisdiction name and country code are bound as strings directly.
        if (value.getNickname() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getNickname());
        }
        stmt.bindString(3, value.getLicensePlateNumber());
        final Jurisdiction _tmpJurisdiction = value.getJurisdiction();
        stmt.bindString(4, _tmpJurisdiction.getName());
        stmt.bindString(5, _tmpJurisdiction.getCountryCode());
        if (_tmpJurisdiction.getSubdivision() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmpJurisdiction.getSubdivision());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM vehicles WHERE id = ?";
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM vehicles";
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final Vehicle vehicle) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfVehicle.insert(vehicle);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final List<Vehicle> vehicles) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfVehicle.insert(vehicles);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final long id) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared statement, or a fresh one if it is in use. It is bound before
    // the transaction and released in finally, so the next delete can reuse it even after a
    // failure.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    _stmt.bindLong(1, id);
    __db.beginTransaction();
    try {
      // The count of removed rows is ignored; an unknown id deletes nothing and raises no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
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
  public void replaceAll(final List<Vehicle> vehicles) {
    // The inner deleteAll and insert each open their own nested transaction; nothing commits until
    // this outer one is marked successful and ended.
    __db.beginTransaction();
    try {
      super.replaceAll(vehicles);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<Vehicle>> getAll() {
    // The statement is acquired once per getAll call and reused each time the LiveData reruns the
    // query; finalize below returns it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM vehicles ORDER BY id ASC", 0);
    // The false argument marks the query as not run in a transaction; the callable runs again
    // whenever the vehicles table is invalidated while the LiveData is active.
    return __db.getInvalidationTracker().createLiveData(new String[]{"vehicles"}, false, new Callable<List<Vehicle>>() {
      @Override
      public List<Vehicle> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The list is presized from the row count; an empty table yields an empty list, not
          // null.
          final List<Vehicle> _result = new ArrayList<Vehicle>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityVehicle(_cursor));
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
  public LiveData<Vehicle> get(final long id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM vehicles WHERE id = ? LIMIT 1", 1);
    _statement.bindLong(1, id);
    return __db.getInvalidationTracker().createLiveData(new String[]{"vehicles"}, false, new Callable<Vehicle>() {
      @Override
      public Vehicle call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // With no matching row the LiveData gets null, so an observer of a deleted vehicle sees
          // null rather than the old value.
          return _cursor.moveToFirst() ? __entityVehicle(_cursor) : null;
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

  private static Vehicle __entityVehicle(Cursor _cursor) {
    // Each nullable column's index is looked up once so that isNull and getString read the same
    // column; a missing column throws instead of reading the wrong one. For example, a row whose
    // jurisdictionSubdivision is NULL yields a Jurisdiction with a null subdivision.
    final int _cursorIndexOfSubdivision = CursorUtil.getColumnIndexOrThrow(_cursor, "jurisdictionSubdivision");
    final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
    final Jurisdiction _tmpJurisdiction = new Jurisdiction(
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "jurisdictionName")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "jurisdictionCountryCode")),
        _cursor.isNull(_cursorIndexOfSubdivision) ? null : _cursor.getString(_cursorIndexOfSubdivision));
    return new Vehicle(
        _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id")),
        _cursor.isNull(_cursorIndexOfNickname) ? null : _cursor.getString(_cursorIndexOfNickname),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "licensePlateNumber")),
        _tmpJurisdiction);
  }
}
