/*
 * Implements the abstract database for Room. On first open it creates tb_track_history and its
 * unique id index. After a migration it checks that the table on disk matches the expected columns
 * and index. createOpenHelper wires these schema callbacks into the SQLite open helper built from
 * the supplied configuration, clearAllTables empties the table off the main thread, and trackDao
 * caches a single TrackDao_Impl per database.
 */
package com.ralrovo.acr.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class NumberTrackDatabase_Impl extends NumberTrackDatabase {
  private volatile TrackDao _trackDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1 here matches the version declared on NumberTrackDatabase; the open helper
    // compares the two hash strings passed at the end against the value stored in
    // room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_track_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `contactNumber` TEXT, `contactName` TEXT, `created_date` TEXT, `created_Time` TEXT)");
        _db.execSQL("CREATE UNIQUE INDEX `index_tb_track_history_id` ON `tb_track_history` (`id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the same hash string that is passed to RoomOpenHelper, so a later open can tell
        // whether the schema on disk matches this code.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"63a2097806d0e6e87a27a33928399d24\")");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Records the open connection in the base class and starts table-change tracking before
        // any registered callback sees the database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected table shape: id is a not-null INTEGER at primary-key position 1, and the other
        // four TEXT columns are nullable and outside the key.
        final HashMap<String, TableInfo.Column> _columnsTbTrackHistory = new HashMap<String, TableInfo.Column>(5);
        _columnsTbTrackHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTbTrackHistory.put("contactNumber", new TableInfo.Column("contactNumber", "TEXT", false, 0));
        _columnsTbTrackHistory.put("contactName", new TableInfo.Column("contactName", "TEXT", false, 0));
        _columnsTbTrackHistory.put("created_date", new TableInfo.Column("created_date", "TEXT", false, 0));
        _columnsTbTrackHistory.put("created_Time", new TableInfo.Column("created_Time", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbTrackHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbTrackHistory = new HashSet<TableInfo.Index>(1);
        _indicesTbTrackHistory.add(new TableInfo.Index("index_tb_track_history_id", true, Arrays.asList("id")));
        final TableInfo _infoTbTrackHistory = new TableInfo("tb_track_history", _columnsTbTrackHistory, _foreignKeysTbTrackHistory, _indicesTbTrackHistory);
        final TableInfo _existingTbTrackHistory = TableInfo.read(_db, "tb_track_history");
        // Any difference in columns, types, nullability, keys or indices fails the open, with both
        // table descriptions in the message, instead of running against a mismatched table.
        if (! _infoTbTrackHistory.equals(_existingTbTrackHistory)) {
          throw new IllegalStateException("Migration didn't properly handle tb_track_history(com.ralrovo.acr.db.TrackHistoryFilter).\n"
                  + " Expected:\n" + _infoTbTrackHistory + "\n"
                  + " Found:\n" + _existingTbTrackHistory);
        }
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `tb_track_history`");
      }
    }, "63a2097806d0e6e87a27a33928399d24", "9fc34d11dceec8f8ffc93cff819d4d15");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openCallback)
            .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only tb_track_history is observed, so change notifications fire only for writes to that
    // table.
    return new InvalidationTracker(this, "tb_track_history");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, because the delete, the checkpoint and VACUUM below all
    // block on disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `tb_track_history`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the delete commits, a full WAL checkpoint writes it into the main file. VACUUM then
      // runs only when no outer transaction is open, since SQLite rejects VACUUM inside a
      // transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public TrackDao trackDao() {
    // Creates the DAO lazily, once per database; the volatile field and the second null check
    // under the lock keep two threads from each building their own.
    if (_trackDao != null) {
      return _trackDao;
    } else {
      synchronized(this) {
        if(_trackDao == null) {
          _trackDao = new TrackDao_Impl(this);
        }
        return _trackDao;
      }
    }
  }
}
