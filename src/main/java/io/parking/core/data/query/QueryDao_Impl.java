/*
 * Implements QueryDao against the query_results table. The constructor builds an insertion adapter
 * once, and insert reuses it to bind a QueryResult's fields inside a transaction. find runs a
 * two-argument SELECT and maps the first row back into a QueryResult, or returns null. The ids
 * list is stored as JSON text through QueryResult.IdsTypeConverter, and the nullable next offset
 * is kept as SQL NULL.
 */
package io.parking.core.data.query;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room data access for the query_results table, written as Room's processor would write it.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class QueryDao_Impl extends QueryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<QueryResult> __insertionAdapterOfQueryResult;

  public QueryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter is created once per DAO so each insert only binds values to the same statement.
    this.__insertionAdapterOfQueryResult = new EntityInsertionAdapter<QueryResult>(__db) {
      @Override
      public String createQuery() {
        // Because the primary key is (query, value), a second insert for the same pair replaces
        // the earlier row instead of failing.
        return "INSERT OR REPLACE INTO `query_results` (`query`,`value`,`ids`,`totalCount`,`next`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, QueryResult value) {
        stmt.bindString(1, value.getQuery());
        stmt.bindString(2, value.getValue());
        // The ids list is turned into JSON text, and a null result is written as SQL NULL.
        final String _tmp = QueryResult.IdsTypeConverter.fromIds(value.getIds());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        stmt.bindLong(4, value.getTotalCount());
        // A null next means no further page; it is stored as NULL so find reads it back as null
        // rather than 0.
        if (value.getNext() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getNext());
        }
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final QueryResult result) {
    // Room's check that this blocking call is not made inside a coroutine-based transaction.
    __db.assertNotSuspendingTransaction();
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfQueryResult.insert(result);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public QueryResult find(final String query, final String value) {
    final String _sql = "SELECT * FROM query_results WHERE `query` = ? AND value = ?";
    // The statement comes from Room's pool with room for two arguments and is released in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, query);
    _statement.bindString(2, value);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, and a missing column throws instead of reading the wrong index.
      final int _cursorIndexOfQuery = CursorUtil.getColumnIndexOrThrow(_cursor, "query");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfIds = CursorUtil.getColumnIndexOrThrow(_cursor, "ids");
      final int _cursorIndexOfTotalCount = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCount");
      final int _cursorIndexOfNext = CursorUtil.getColumnIndexOrThrow(_cursor, "next");
      final QueryResult _result;
      // The key makes at most one row match, and an empty cursor yields null.
      if (_cursor.moveToFirst()) {
        final String _tmpQuery = _cursor.getString(_cursorIndexOfQuery);
        final String _tmpValue = _cursor.getString(_cursorIndexOfValue);
        // A NULL ids column becomes an empty list through toIds.
        final ArrayList<Long> _tmpIds = QueryResult.IdsTypeConverter.toIds(_cursor.isNull(_cursorIndexOfIds) ? null : _cursor.getString(_cursorIndexOfIds));
        final int _tmpTotalCount = _cursor.getInt(_cursorIndexOfTotalCount);
        // isNull is checked first because getInt cannot signal NULL.
        final Integer _tmpNext = _cursor.isNull(_cursorIndexOfNext) ? null : _cursor.getInt(_cursorIndexOfNext);
        _result = new QueryResult(_tmpQuery, _tmpValue, _tmpIds, _tmpTotalCount, _tmpNext);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the statement is returned even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }
}
