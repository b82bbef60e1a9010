/*
 * Implements the session queries and writes on a RoomDatabase. Each write runs in its own
 * transaction, and replaceActive and replaceAll open an outer one so the superclass's delete and
 * insert commit together. Reads return LiveData from the invalidation tracker, which re-runs the
 * query whenever sessions changes and rebuilds each session from its JSON alone.
 */
package io.parking.core.data.session;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room data access for the sessions table, hand-written as the processor would write it. The
 * session itself is the JSON in data (written and read with Gson); startTime and endTime
 * repeat its times as epoch milliseconds for the queries.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SessionDao_Impl extends SessionDao {
  // The times carry their own adapter (@JsonAdapter), so a plain Gson reads what it wrote.
  private static final Gson GSON = new Gson();

  private final RoomDatabase __db;

  // Compiled once and reused for every insert; OR REPLACE makes a row that clashes on a key
  // overwrite the stored one instead of failing.
  private final EntityInsertionAdapter<Session> __insertionAdapterOfSession;

  // Shared statements are compiled once; acquire hands one out and release returns it for reuse.
  private final SharedSQLiteStatement __preparedStmtOfDeleteActive;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public SessionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSession = new EntityInsertionAdapter<Session>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `sessions` (`id`,`startTime`,`endTime`,`data`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Session value) {
        stmt.bindLong(1, value.getId());
        // Epoch milliseconds ignore the offset: 10:00+02:00 and 08:00Z store the same value, so
        // endTime compares directly with a now taken from System.currentTimeMillis().
        stmt.bindLong(2, value.getStartTime().toInstant().toEpochMilli());
        stmt.bindLong(3, value.getEndTime().toInstant().toEpochMilli());
        // Reads use only this column, and the two time columns serve WHERE and ORDER BY, so all
        // three come from the same session.
        stmt.bindString(4, GSON.toJson(value));
      }
    };
    this.__preparedStmtOfDeleteActive = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM sessions WHERE endTime > ?";
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM sessions";
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed, since only longs and a string are bound.
    return Collections.emptyList();
  }

  @Override
  public void insert(final Session session) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSession.insert(session);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final List<Session> sessions) {
    __db.assertNotSuspendingTransaction();
    // The transaction makes a list insert all or nothing: if a row fails, endTransaction in
    // finally runs without setTransactionSuccessful and every row is rolled back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSession.insert(sessions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteActive(final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteActive.acquire();
    // Only rows ending strictly after now go: with now 1000, endTime 1001 is deleted and endTime
    // 1000 stays.
    _stmt.bindLong(1, now);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after the transaction ends, even on failure, so the statement is free for the
      // next call.
      __preparedStmtOfDeleteActive.release(_stmt);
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
  public void replaceActive(final List<Session> sessions, final long now) {
    // The inner transactions of deleteActive and insert commit only with this one; if the insert
    // throws, the delete is undone too.
    __db.beginTransaction();
    try {
      super.replaceActive(sessions, now);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void replaceAll(final List<Session> sessions) {
    __db.beginTransaction();
    try {
      super.replaceAll(sessions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<Session>> getActive(final long now) {
    // Same strict bound as deleteActive, soonest-ending first.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM sessions WHERE endTime > ? ORDER BY endTime ASC", 1);
    _statement.bindLong(1, now);
    return __listQuery(_statement);
  }

  @Override
  public LiveData<List<Session>> getAll() {
    return __listQuery(RoomSQLiteQuery.acquire("SELECT * FROM sessions ORDER BY startTime DESC", 0));
  }

  @Override
  public LiveData<Session> get(final long id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM sessions WHERE id = ? LIMIT 1", 1);
    _statement.bindLong(1, id);
    // The Callable runs again on each change to sessions while the LiveData is observed; false
    // means it is not run inside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"sessions"}, false, new Callable<Session>() {
      @Override
      public Session call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // No matching row emits null.
          return _cursor.moveToFirst() ? __entitySession(_cursor) : null;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Every re-run reuses the statement, so it goes back to the pool only when the Callable is
        // collected.
        _statement.release();
      }
    });
  }

  // Every list query reads the same rows into sessions; it runs again whenever sessions changes.
  private LiveData<List<Session>> __listQuery(final RoomSQLiteQuery _statement) {
    return __db.getInvalidationTracker().createLiveData(new String[]{"sessions"}, false, new Callable<List<Session>>() {
      @Override
      public List<Session> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Session> _result = new ArrayList<Session>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entitySession(_cursor));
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

  private static Session __entitySession(Cursor _cursor) {
    // Throws if the row has no data column; the id and time columns are never read back.
    final String _data = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "data"));
    return GSON.fromJson(_data, Session.class);
  }
}
