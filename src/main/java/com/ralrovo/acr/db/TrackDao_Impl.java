/*
 * Runs the TrackDao operations against the RoomDatabase passed to the constructor. Writes reuse a
 * statement set up once in the constructor and run inside a transaction that commits only if the
 * statement finishes without throwing. Reads acquire a pooled query and copy each cursor row into
 * a new TrackHistoryFilter. The finally blocks always close the cursor and release the query, even
 * when mapping fails. Both read methods map columns by name in the same way, and rows come back in
 * the order SQLite returns them.
 */
package com.ralrovo.acr.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class TrackDao_Impl implements TrackDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TrackHistoryFilter> __insertionAdapterOfTrackHistoryFilter;

  /**
   * A statement from acquire must be given back with release after use so that later deletes can
   * reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public TrackDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTrackHistoryFilter = new EntityInsertionAdapter<TrackHistoryFilter>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns the next autoincrement id, while a
        // nonzero id replaces any row that already holds it. For example, id 0 inserts a new row
        // and id 7 overwrites row 7.
        return "INSERT OR REPLACE INTO `tb_track_history`(`id`,`contactNumber`,`contactName`,`created_date`,`created_Time`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrackHistoryFilter value) {
        // Binding order follows the column list: 1 id, 2 number, 3 name, 4 date, 5 time. Null
        // strings are bound as SQL NULL because bindString rejects null.
        stmt.bindLong(1, value.getId());
        if (value.getContactNumber() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getContactNumber());
        }
        if (value.getContactName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getContactName());
        }
        if (value.getCreatedDate() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getCreatedDate());
        }
        if (value.getCreatedTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCreatedTime());
        }
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from tb_track_history where id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final TrackHistoryFilter trackFilter) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
    // back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfTrackHistoryFilter.insert(trackFilter);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(final long id) {
    // The statement is acquired before the transaction and released in finally after it ends, so
    // it is returned even when the delete fails. An id with no matching row changes nothing and
    // raises no error.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, id);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public List<TrackHistoryFilter> getAll() {
    final String _sql = "Select * from tb_track_history";
    // The query has no placeholders, so it is acquired with zero arguments and must be released in
    // finally to return it to the shared pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop; getColumnIndexOrThrow throws
      // if the result lacks any of these columns.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfContactNumber = _cursor.getColumnIndexOrThrow("contactNumber");
      final int _cursorIndexOfContactName = _cursor.getColumnIndexOrThrow("contactName");
      final int _cursorIndexOfCreatedDate = _cursor.getColumnIndexOrThrow("created_date");
      final int _cursorIndexOfCreatedTime = _cursor.getColumnIndexOrThrow("created_Time");
      // getCount sizes the list up front; an empty table yields an empty list, never null.
      final List<TrackHistoryFilter> _result = new ArrayList<TrackHistoryFilter>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TrackHistoryFilter _item;
        _item = new TrackHistoryFilter();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpContactNumber;
        // getString returns null for a NULL text column, so stored nulls come back as null fields
        // on the entity.
        _tmpContactNumber = _cursor.getString(_cursorIndexOfContactNumber);
        _item.setContactNumber(_tmpContactNumber);
        final String _tmpContactName;
        _tmpContactName = _cursor.getString(_cursorIndexOfContactName);
        _item.setContactName(_tmpContactName);
        final String _tmpCreatedDate;
        _tmpCreatedDate = _cursor.getString(_cursorIndexOfCreatedDate);
        _item.setCreatedDate(_tmpCreatedDate);
        final String _tmpCreatedTime;
        _tmpCreatedTime = _cursor.getString(_cursorIndexOfCreatedTime);
        _item.setCreatedTime(_tmpCreatedTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<TrackHistoryFilter> findByContactNumber(final String contact) {
    final String _sql = "select * from tb_track_history where contactNumber = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null contact binds SQL NULL. Since comparing with NULL using = matches no row, a null
    // number always yields an empty list.
    if (contact == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, contact);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfContactNumber = _cursor.getColumnIndexOrThrow("contactNumber");
      final int _cursorIndexOfContactName = _cursor.getColumnIndexOrThrow("contactName");
      final int _cursorIndexOfCreatedDate = _cursor.getColumnIndexOrThrow("created_date");
      final int _cursorIndexOfCreatedTime = _cursor.getColumnIndexOrThrow("created_Time");
      final List<TrackHistoryFilter> _result = new ArrayList<TrackHistoryFilter>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TrackHistoryFilter _item;
        _item = new TrackHistoryFilter();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpContactNumber;
        _tmpContactNumber = _cursor.getString(_cursorIndexOfContactNumber);
        _item.setContactNumber(_tmpContactNumber);
        final String _tmpContactName;
        _tmpContactName = _cursor.getString(_cursorIndexOfContactName);
        _item.setContactName(_tmpContactName);
        final String _tmpCreatedDate;
        _tmpCreatedDate = _cursor.getString(_cursorIndexOfCreatedDate);
        _item.setCreatedDate(_tmpCreatedDate);
        final String _tmpCreatedTime;
        _tmpCreatedTime = _cursor.getString(_cursorIndexOfCreatedTime);
        _item.setCreatedTime(_tmpCreatedTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
