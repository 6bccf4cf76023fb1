/*
 * Implements DeviceDatabase on Room's open helper for schema version 5 with three tables: buffer,
 * up_load and gnss_info. createOpenHelper wires a RoomOpenHelper delegate whose callbacks create,
 * drop and validate those tables, and Room drives it when the database file is opened. The DAO
 * getters build one instance each on first use, all sharing this database, and clearAllTables
 * empties the three tables in one transaction. The invalidation tracker watches the same three
 * tables so observers hear about writes to them.
 */
package com.ralravex.dashcam.device.executetask.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.ralravex.dashcam.device.executetask.data.dao.BufferDao;
import com.ralravex.dashcam.device.executetask.data.dao.BufferDao_Impl;
import com.ralravex.dashcam.device.executetask.data.dao.GnssInfoDao;
import com.ralravex.dashcam.device.executetask.data.dao.GnssInfoDao_Impl;
import com.ralravex.dashcam.device.executetask.data.dao.UploadDao;
import com.ralravex.dashcam.device.executetask.data.dao.UploadDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class DeviceDatabase_Impl extends DeviceDatabase {
  /**
   * Each DAO field is volatile and set only inside the lock in its getter, so an unlocked read
   * sees either null or a fully built instance.
   */
  private volatile BufferDao _bufferDao;

  private volatile UploadDao _uploadDao;

  private volatile GnssInfoDao _gnssInfoDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // RoomOpenHelper compares version 5 and the identity hash kept in room_master_table with the
    // file's state to decide whether to create, migrate or just validate the schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The buffer id lacks NOT NULL while the other two primary keys have it; validation below
        // expects exactly that, so a CREATE statement and its expected columns must change
        // together.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `buffer` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `prefix` TEXT, `cmd` TEXT, `countNumber` INTEGER NOT NULL, `dateTime` TEXT, `protocolType` INTEGER NOT NULL, `bufType` INTEGER NOT NULL, `content` TEXT, `phoneNumber` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `up_load` (`up_load_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uploadState` INTEGER NOT NULL, `filePath` TEXT, `actionTime` INTEGER NOT NULL, `remotePath` TEXT, `successSize` INTEGER NOT NULL, `isVideo` INTEGER NOT NULL, `taskID` INTEGER NOT NULL, `retry` INTEGER NOT NULL, `serialNumber` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `gnss_info` (`gnss_info_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fileName` TEXT, `gnssAccuracy` TEXT, `speed` TEXT, `azimuth` TEXT, `altitude` TEXT, `longitude` TEXT, `latitude` TEXT, `gnssUTCTime` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity hash in the single row with id 42, so a later open can tell whether
        // the on-disk schema matches this class.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '09ec8595f5ac43c3b2bb1ce93dc67379')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs on destructive migration, discarding all rows, then lets each registered callback
        // react.
        _db.execSQL("DROP TABLE IF EXISTS `buffer`");
        _db.execSQL("DROP TABLE IF EXISTS `up_load`");
        _db.execSQL("DROP TABLE IF EXISTS `gnss_info`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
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
        // The database must be stored before the invalidation tracker is set up on it and before
        // the registered callbacks see the open event.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Drops Room's FTS content-sync triggers before any migration step runs.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each table's expected layout is built column by column, and capacity 9 matches its
        // column count. Column arguments are name, type affinity, not-null, primary-key position
        // (0 when not part of the key) and default value.
        final HashMap<String, TableInfo.Column> _columnsBuffer = new HashMap<String, TableInfo.Column>(9);
        _columnsBuffer.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBuffer.put("prefix", new TableInfo.Column("prefix", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBuffer.put("cmd", new TableInfo.Column("cmd", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBuffer.put("countNumber", new TableInfo.Column("countNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBuffer.put("dateTime", new TableInfo.Column("dateTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBuffer.put("protocolType", new TableInfo.Column("protocolType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // bufType is the column MIGRATION_2_3 in DatabaseUtil adds, so a database migrated from
        // version 2 must compare equal to this entry.
        _columnsBuffer.put("bufType", new TableInfo.Column("bufType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBuffer.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBuffer.put("phoneNumber", new TableInfo.Column("phoneNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBuffer = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBuffer = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBuffer = new TableInfo("buffer", _columnsBuffer, _foreignKeysBuffer, _indicesBuffer);
        final TableInfo _existingBuffer = TableInfo.read(_db, "buffer");
        // TableInfo equality covers columns, foreign keys and indices; the first mismatch returns
        // a failed result naming the entity class with the expected and found layouts, and later
        // tables go unchecked.
        if (! _infoBuffer.equals(_existingBuffer)) {
          return new RoomOpenHelper.ValidationResult(false, "buffer(com.ralravex.dashcam.device.executetask.data.bean.BufferBean).\n"
                  + " Expected:\n" + _infoBuffer + "\n"
                  + " Found:\n" + _existingBuffer);
        }
        final HashMap<String, TableInfo.Column> _columnsUpLoad = new HashMap<String, TableInfo.Column>(10);
        _columnsUpLoad.put("up_load_id", new TableInfo.Column("up_load_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpLoad.put("uploadState", new TableInfo.Column("uploadState", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpLoad.put("filePath", new TableInfo.Column("filePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpLoad.put("actionTime", new TableInfo.Column("actionTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpLoad.put("remotePath", new TableInfo.Column("remotePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpLoad.put("successSize", new TableInfo.Column("successSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpLoad.put("isVideo", new TableInfo.Column("isVideo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpLoad.put("taskID", new TableInfo.Column("taskID", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpLoad.put("retry", new TableInfo.Column("retry", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // serialNumber is the column MIGRATION_4_5 adds as plain TEXT, which matches this nullable
        // entry with no default.
        _columnsUpLoad.put("serialNumber", new TableInfo.Column("serialNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUpLoad = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUpLoad = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUpLoad = new TableInfo("up_load", _columnsUpLoad, _foreignKeysUpLoad, _indicesUpLoad);
        final TableInfo _existingUpLoad = TableInfo.read(_db, "up_load");
        if (! _infoUpLoad.equals(_existingUpLoad)) {
          return new RoomOpenHelper.ValidationResult(false, "up_load(com.ralravex.dashcam.device.executetask.data.bean.UploadBean).\n"
                  + " Expected:\n" + _infoUpLoad + "\n"
                  + " Found:\n" + _existingUpLoad);
        }
        // Capacity 9 again matches the column count; every gnss_info value other than its key is
        // kept as nullable TEXT, including speed and coordinates.
        final HashMap<String, TableInfo.Column> _columnsGnssInfo = new HashMap<String, TableInfo.Column>(9);
        _columnsGnssInfo.put("gnss_info_id", new TableInfo.Column("gnss_info_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGnssInfo.put("fileName", new TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGnssInfo.put("gnssAccuracy", new TableInfo.Column("gnssAccuracy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGnssInfo.put("speed", new TableInfo.Column("speed", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGnssInfo.put("azimuth", new TableInfo.Column("azimuth", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGnssInfo.put("altitude", new TableInfo.Column("altitude", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGnssInfo.put("longitude", new TableInfo.Column("longitude", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGnssInfo.put("latitude", new TableInfo.Column("latitude", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGnssInfo.put("gnssUTCTime", new TableInfo.Column("gnssUTCTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGnssInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGnssInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGnssInfo = new TableInfo("gnss_info", _columnsGnssInfo, _foreignKeysGnssInfo, _indicesGnssInfo);
        final TableInfo _existingGnssInfo = TableInfo.read(_db, "gnss_info");
        if (! _infoGnssInfo.equals(_existingGnssInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "gnss_info(com.ralravex.dashcam.device.executetask.data.bean.GnssInfoBean).\n"
                  + " Expected:\n" + _infoGnssInfo + "\n"
                  + " Found:\n" + _existingGnssInfo);
        }
        // Reached only when all three tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "09ec8595f5ac43c3b2bb1ce93dc67379", "04d8a74546995fd6eb1523c39da54f26");
    // The helper opens the file named in the Room configuration and routes every lifecycle event
    // through the callback above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // Whichever factory the configuration holds builds the actual SQLite helper.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Writes to these three tables notify observers; the empty maps mean there are no views or FTS
    // shadow tables to track.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "buffer","up_load","gnss_info");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries, since the deletes
    // and VACUUM block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // If any delete throws, setTransactionSuccessful is skipped and endTransaction rolls all
      // three back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `buffer`");
      _db.execSQL("DELETE FROM `up_load`");
      _db.execSQL("DELETE FROM `gnss_info`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes logged pages into the main file,
      // then VACUUM runs only when no outer transaction remains, because SQLite refuses VACUUM
      // inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public BufferDao getBufferDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // null check inside the lock keeps two racing threads from building two instances. All three
    // getters lock on this database object.
    if (_bufferDao != null) {
      return _bufferDao;
    } else {
      synchronized(this) {
        if(_bufferDao == null) {
          _bufferDao = new BufferDao_Impl(this);
        }
        return _bufferDao;
      }
    }
  }

  @Override
  public UploadDao getUploadDao() {
    // Same pattern as getBufferDao, for the upload DAO.
    if (_uploadDao != null) {
      return _uploadDao;
    } else {
      synchronized(this) {
        if(_uploadDao == null) {
          _uploadDao = new UploadDao_Impl(this);
        }
        return _uploadDao;
      }
    }
  }

  @Override
  public GnssInfoDao getGnssInfoDao() {
    // Same pattern again for the GNSS DAO; every later call returns the same instance.
    if (_gnssInfoDao != null) {
      return _gnssInfoDao;
    } else {
      synchronized(this) {
        if(_gnssInfoDao == null) {
          _gnssInfoDao = new GnssInfoDao_Impl(this);
        }
        return _gnssInfoDao;
      }
    }
  }
}
