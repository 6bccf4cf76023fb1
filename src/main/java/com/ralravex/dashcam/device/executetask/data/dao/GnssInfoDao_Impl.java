/*
 * Stores GNSS fix records in the gnss_info table of a Room database and turns rows back into
 * GnssInfoBean objects. The constructor builds three statement adapters: insert-or-replace, delete
 * by id, and update by id. The insert, delete and update methods each run one adapter call inside
 * its own transaction. The two read methods copy every column of each row into a new bean. One
 * returns LiveData that re-runs its query whenever gnss_info changes, and the other queries at
 * once by file-name suffix. Every column except the integer id is written and read as text.
 */
package com.ralravex.dashcam.device.executetask.data.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ralravex.dashcam.device.executetask.data.bean.GnssInfoBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class GnssInfoDao_Impl implements GnssInfoDao {
  /**
   * The database that all three adapters and both queries run against. Every write method opens
   * and closes its transaction on it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<GnssInfoBean> __insertionAdapterOfGnssInfoBean;

  private final EntityDeletionOrUpdateAdapter<GnssInfoBean> __deletionAdapterOfGnssInfoBean;

  private final EntityDeletionOrUpdateAdapter<GnssInfoBean> __updateAdapterOfGnssInfoBean;

  public GnssInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGnssInfoBean = new EntityInsertionAdapter<GnssInfoBean>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) binds NULL instead of an id of 0, so a bean that never got an id is
        // inserted with a NULL key. Because of OR REPLACE, a new row that clashes with an existing
        // key deletes that row and takes its place, so the insert does not fail.
        return "INSERT OR REPLACE INTO `gnss_info` (`gnss_info_id`,`fileName`,`gnssAccuracy`,`speed`,`azimuth`,`altitude`,`longitude`,`latitude`,`gnssUTCTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GnssInfoBean value) {
        // Placeholders 1 to 9 follow the column order in the INSERT text. Each nullable string
        // field binds an explicit NULL rather than being skipped, so every placeholder is filled.
        stmt.bindLong(1, value.getId());
        if (value.getFileName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFileName());
        }
        if (value.getGnssAccuracy() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getGnssAccuracy());
        }
        if (value.getSpeed() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSpeed());
        }
        if (value.getAzimuth() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAzimuth());
        }
        if (value.getAltitude() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAltitude());
        }
        if (value.getLongitude() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getLongitude());
        }
        if (value.getLatitude() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getLatitude());
        }
        if (value.getGnssUTCTime() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getGnssUTCTime());
        }
      }
    };
    this.__deletionAdapterOfGnssInfoBean = new EntityDeletionOrUpdateAdapter<GnssInfoBean>(__db) {
      @Override
      public String createQuery() {
        // Only the id is matched, so the other fields of the bean passed in have no effect on
        // which row is removed.
        return "DELETE FROM `gnss_info` WHERE `gnss_info_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GnssInfoBean value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfGnssInfoBean = new EntityDeletionOrUpdateAdapter<GnssInfoBean>(__db) {
      @Override
      public String createQuery() {
        // All nine columns of the row whose key equals the bean's id are overwritten with the
        // bean's values. OR ABORT makes a constraint violation fail this statement instead of
        // replacing another row.
        return "UPDATE OR ABORT `gnss_info` SET `gnss_info_id` = ?,`fileName` = ?,`gnssAccuracy` = ?,`speed` = ?,`azimuth` = ?,`altitude` = ?,`longitude` = ?,`latitude` = ?,`gnssUTCTime` = ? WHERE `gnss_info_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GnssInfoBean value) {
        stmt.bindLong(1, value.getId());
        if (value.getFileName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFileName());
        }
        if (value.getGnssAccuracy() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getGnssAccuracy());
        }
        if (value.getSpeed() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSpeed());
        }
        if (value.getAzimuth() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAzimuth());
        }
        if (value.getAltitude() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAltitude());
        }
        if (value.getLongitude() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getLongitude());
        }
        if (value.getLatitude() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getLatitude());
        }
        if (value.getGnssUTCTime() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getGnssUTCTime());
        }
        // The WHERE placeholder takes the same getId() as placeholder 1, so the key column is
        // rewritten with its own value and never moves.
        stmt.bindLong(10, value.getId());
      }
    };
  }

  @Override
  public void insertGnssInfo(final GnssInfoBean gnss) {
    // Room check that this blocking call is not made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGnssInfoBean.insert(gnss);
      // If insert throws, this line is skipped and endTransaction in the finally block rolls the
      // write back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteGnssInfo(final GnssInfoBean gnss) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // handle returns the number of rows deleted: 0 when no row has that id, otherwise 1 for a
      // unique key.
      _total += __deletionAdapterOfGnssInfoBean.handle(gnss);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateGnssInfo(final GnssInfoBean gnss) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // Returns the number of rows changed. A result of 0 means no row matched the id, and nothing
      // is inserted in that case.
      _total += __updateAdapterOfGnssInfoBean.handle(gnss);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<GnssInfoBean>> getGnssInfo() {
    // The sort compares the stored text, not a parsed time. For example, "2" sorts ahead of "10"
    // in descending order, so the order is newest-first only when the strings sort the same way as
    // the times they hold.
    final String _sql = "SELECT * FROM gnss_info ORDER BY gnssUTCTime DESC";
    // The statement is acquired once and reused by every re-run of the callable. It is released in
    // finalize, not after each query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The invalidation tracker re-runs call() off the main thread each time gnss_info is written
    // while the LiveData is active. false means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"gnss_info"}, false, new Callable<List<GnssInfoBean>>() {
      @Override
      public List<GnssInfoBean> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // These lookups throw if a column is missing from the SELECT * result, so a renamed
          // column fails here rather than silently reading the wrong data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "gnss_info_id");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfGnssAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "gnssAccuracy");
          final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
          final int _cursorIndexOfAzimuth = CursorUtil.getColumnIndexOrThrow(_cursor, "azimuth");
          final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfGnssUTCTime = CursorUtil.getColumnIndexOrThrow(_cursor, "gnssUTCTime");
          // getCount() only sets the starting capacity, and rows are still added one at a time
          // below.
          final List<GnssInfoBean> _result = new ArrayList<GnssInfoBean>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final GnssInfoBean _item;
            _item = new GnssInfoBean();
            final int _tmpId;
            // The id is read with getInt even though it is bound with bindLong, so a key above the
            // int range would not read back intact.
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpFileName;
            // getString returns null for a NULL column, so a null field written through bind comes
            // back as null.
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            _item.setFileName(_tmpFileName);
            final String _tmpGnssAccuracy;
            _tmpGnssAccuracy = _cursor.getString(_cursorIndexOfGnssAccuracy);
            _item.setGnssAccuracy(_tmpGnssAccuracy);
            final String _tmpSpeed;
            _tmpSpeed = _cursor.getString(_cursorIndexOfSpeed);
            _item.setSpeed(_tmpSpeed);
            final String _tmpAzimuth;
            _tmpAzimuth = _cursor.getString(_cursorIndexOfAzimuth);
            _item.setAzimuth(_tmpAzimuth);
            final String _tmpAltitude;
            _tmpAltitude = _cursor.getString(_cursorIndexOfAltitude);
            _item.setAltitude(_tmpAltitude);
            final String _tmpLongitude;
            _tmpLongitude = _cursor.getString(_cursorIndexOfLongitude);
            _item.setLongitude(_tmpLongitude);
            final String _tmpLatitude;
            _tmpLatitude = _cursor.getString(_cursorIndexOfLatitude);
            _item.setLatitude(_tmpLatitude);
            final String _tmpGnssUTCTime;
            _tmpGnssUTCTime = _cursor.getString(_cursorIndexOfGnssUTCTime);
            _item.setGnssUTCTime(_tmpGnssUTCTime);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Runs when the callable is garbage-collected, which is the only point where the shared
      // statement goes back to Room's pool.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<GnssInfoBean> getGnssInfoByFileName(final String fileName) {
    // The pattern is '%' followed by the argument, so it matches file names that end with it; for
    // example, "a.mp4" matches "/dcim/a.mp4". A '%' or '_' inside the argument also acts as a
    // wildcard. A null argument makes the whole pattern NULL, and then no row matches.
    final String _sql = "SELECT * FROM gnss_info where fileName LIKE '%' || ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (fileName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fileName);
    }
    // Unlike getGnssInfo, this query runs on the calling thread.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "gnss_info_id");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfGnssAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "gnssAccuracy");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final int _cursorIndexOfAzimuth = CursorUtil.getColumnIndexOrThrow(_cursor, "azimuth");
      final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfGnssUTCTime = CursorUtil.getColumnIndexOrThrow(_cursor, "gnssUTCTime");
      final List<GnssInfoBean> _result = new ArrayList<GnssInfoBean>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GnssInfoBean _item;
        _item = new GnssInfoBean();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        _item.setFileName(_tmpFileName);
        final String _tmpGnssAccuracy;
        _tmpGnssAccuracy = _cursor.getString(_cursorIndexOfGnssAccuracy);
        _item.setGnssAccuracy(_tmpGnssAccuracy);
        final String _tmpSpeed;
        _tmpSpeed = _cursor.getString(_cursorIndexOfSpeed);
        _item.setSpeed(_tmpSpeed);
        final String _tmpAzimuth;
        _tmpAzimuth = _cursor.getString(_cursorIndexOfAzimuth);
        _item.setAzimuth(_tmpAzimuth);
        final String _tmpAltitude;
        _tmpAltitude = _cursor.getString(_cursorIndexOfAltitude);
        _item.setAltitude(_tmpAltitude);
        final String _tmpLongitude;
        _tmpLongitude = _cursor.getString(_cursorIndexOfLongitude);
        _item.setLongitude(_tmpLongitude);
        final String _tmpLatitude;
        _tmpLatitude = _cursor.getString(_cursorIndexOfLatitude);
        _item.setLatitude(_tmpLatitude);
        final String _tmpGnssUTCTime;
        _tmpGnssUTCTime = _cursor.getString(_cursorIndexOfGnssUTCTime);
        _item.setGnssUTCTime(_tmpGnssUTCTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The statement is used only once here, so it is released right after the cursor is closed.
      _statement.release();
    }
  }
}
