/*
 * Stores UploadBean objects as rows of the up_load table and reads them back, on top of Room's
 * RoomDatabase. Each write (insert, delete by id, full-row update, delete-all) runs in its own
 * transaction, which is committed only if the statement returns without throwing. Reads bind the
 * bean's fields to and from the same ten columns: isVideo is stored as 1 or 0, and the three text
 * fields may be NULL. Callers can get a LiveData list that is re-queried whenever up_load changes,
 * every row with a given uploadState, or just the first such row. The blocking methods check that
 * they are not inside a suspending transaction before they touch the database.
 */
package com.ralravex.dashcam.device.executetask.data.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ralravex.dashcam.device.executetask.data.bean.UploadBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * @Description: 上传表操作接口
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class UploadDao_Impl implements UploadDao {
    // The database that every statement, transaction and invalidation-tracked query in this DAO
    // runs against.
    private final RoomDatabase db;

    // Binds the ten columns of one bean into the prepared INSERT OR REPLACE statement; used only
    // by insertUpload.
    private final EntityInsertionAdapter<UploadBean> insertionAdapter;

    // Deletes by primary key only, so the bean passed in needs just a correct id.
    private final EntityDeletionOrUpdateAdapter<UploadBean> deletionAdapter;

    // Rewrites every column of the row whose up_load_id equals the bean's id; used only by
    // updateUpload.
    private final EntityDeletionOrUpdateAdapter<UploadBean> updateAdapter;

    // A statement object that can be reused across calls; it is acquired and released around each
    // deleteAll call.
    private final SharedSQLiteStatement deleteAllStatement;

    public UploadDao_Impl(RoomDatabase db) {
        this.db = db;
        this.insertionAdapter = new EntityInsertionAdapter<UploadBean>(db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) writes an id of 0 as NULL, so a bean whose id is still 0 is not
                // stored with key 0. OR REPLACE means a conflicting row, such as one with the same
                // id, is replaced rather than raising an error.
                return "INSERT OR REPLACE INTO `up_load` (`up_load_id`,`uploadState`,`filePath`,`actionTime`,`remotePath`,`successSize`,`isVideo`,`taskID`,`retry`,`serialNumber`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, UploadBean value) {
                // Bind indexes 1 to 10 must follow the column order in the INSERT text above;
                // reordering either one silently puts values in the wrong columns.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getUploadState());
                // Each nullable String is bound with bindNull when absent, because bindString does
                // not take a null value.
                if (value.getFilePath() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getFilePath());
                }
                stmt.bindLong(4, value.getActionTime());
                if (value.getRemotePath() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getRemotePath());
                }
                stmt.bindLong(6, value.getSuccessSize());
                final int _tmp;
                // The boolean is stored as an integer: true becomes 1 and false becomes 0. The
                // read methods map any nonzero value back to true.
                _tmp = value.isVideo() ? 1 : 0;
                stmt.bindLong(7, _tmp);
                stmt.bindLong(8, value.getTaskID());
                stmt.bindLong(9, value.getRetry());
                if (value.getSerialNumber() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getSerialNumber());
                }
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<UploadBean>(db) {
            @Override
            public String createQuery() {
                // Matches only on up_load_id. If no row has that id, nothing is deleted and the
                // count returned is 0.
                return "DELETE FROM `up_load` WHERE `up_load_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, UploadBean value) {
                stmt.bindLong(1, value.getId());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<UploadBean>(db) {
            @Override
            public String createQuery() {
                // Parameter 1 sets up_load_id itself and parameter 11 selects the row. Both get
                // the same id, so the key is rewritten with its current value. OR ABORT makes a
                // constraint violation throw instead of replacing another row.
                return "UPDATE OR ABORT `up_load` SET `up_load_id` = ?,`uploadState` = ?,`filePath` = ?,`actionTime` = ?,`remotePath` = ?,`successSize` = ?,`isVideo` = ?,`taskID` = ?,`retry` = ?,`serialNumber` = ? WHERE `up_load_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, UploadBean value) {
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getUploadState());
                if (value.getFilePath() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getFilePath());
                }
                stmt.bindLong(4, value.getActionTime());
                if (value.getRemotePath() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getRemotePath());
                }
                stmt.bindLong(6, value.getSuccessSize());
                final int _tmp;
                _tmp = value.isVideo() ? 1 : 0;
                stmt.bindLong(7, _tmp);
                stmt.bindLong(8, value.getTaskID());
                stmt.bindLong(9, value.getRetry());
                if (value.getSerialNumber() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getSerialNumber());
                }
                // The WHERE parameter. It must be bound from the same id as parameter 1, or a
                // different row would be updated.
                stmt.bindLong(11, value.getId());
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // Deletes every row of up_load. It has no WHERE clause and no parameters.
                final String _query = "delete from up_load";
                return _query;
            }
        };
    }

    @Override
    public void insertUpload(final UploadBean upload) {
        // Room's check that this blocking call is not made inside a suspending transaction. It
        // runs before any transaction is opened.
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            // If the insert throws, setTransactionSuccessful is skipped and endTransaction in the
            // finally block rolls back.
            insertionAdapter.insert(upload);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int deleteUpload(final UploadBean upload) {
        int _total = 0;
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            // handle returns the number of rows deleted: 1 when the id exists, otherwise 0. That
            // number is returned after the transaction is marked successful.
            _total += deletionAdapter.handle(upload);
            db.setTransactionSuccessful();
            return _total;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int updateUpload(final UploadBean upload) {
        int _total = 0;
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            // Returns the number of rows updated, so 0 means no row had this bean's id. A
            // constraint failure throws, and the finally block then rolls back.
            _total += updateAdapter.handle(upload);
            db.setTransactionSuccessful();
            return _total;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        db.assertNotSuspendingTransaction();
        // The shared statement is acquired before the transaction begins and released only after
        // endTransaction. Releasing it earlier could let another caller reuse it while this one is
        // still executing.
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            deleteAllStatement.release(_stmt);
        }
    }

    @Override
    public LiveData<List<UploadBean>> loadUploadLive() {
        // Newest actionTime first. A table with no rows gives an empty list, not null.
        final String _sql = "SELECT * FROM up_load ORDER BY actionTime DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The invalidation tracker watches the up_load table and runs the Callable again each time
        // that table changes. It delivers each fresh list to active observers. The false argument
        // means the query is not wrapped in a transaction.
        return db.getInvalidationTracker().createLiveData(new String[]{"up_load"}, false, new Callable<List<UploadBean>>() {
            @Override
            public List<UploadBean> call() throws Exception {
                // Each run opens a new cursor over the same bound statement; the cursor is closed
                // in finally even if mapping throws.
                final Cursor _cursor = DBUtil.query(db, _statement, false, null);
                try {
                    // Column positions are looked up by name once per query instead of once per
                    // row. A missing column throws here, before any row is read.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "up_load_id");
                    final int _cursorIndexOfUploadState = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadState");
                    final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
                    final int _cursorIndexOfActionTime = CursorUtil.getColumnIndexOrThrow(_cursor, "actionTime");
                    final int _cursorIndexOfRemotePath = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePath");
                    final int _cursorIndexOfSuccessSize = CursorUtil.getColumnIndexOrThrow(_cursor, "successSize");
                    final int _cursorIndexOfIsVideo = CursorUtil.getColumnIndexOrThrow(_cursor, "isVideo");
                    final int _cursorIndexOfTaskID = CursorUtil.getColumnIndexOrThrow(_cursor, "taskID");
                    final int _cursorIndexOfRetry = CursorUtil.getColumnIndexOrThrow(_cursor, "retry");
                    final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serialNumber");
                    // The list is sized from the cursor's row count, so it is not resized while
                    // rows are added.
                    final List<UploadBean> _result = new ArrayList<UploadBean>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final UploadBean _item;
                        _item = new UploadBean();
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        final int _tmpUploadState;
                        _tmpUploadState = _cursor.getInt(_cursorIndexOfUploadState);
                        _item.setUploadState(_tmpUploadState);
                        final String _tmpFilePath;
                        // getString returns null for a NULL column, so a bean read back keeps the
                        // nulls that bind stored.
                        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                        _item.setFilePath(_tmpFilePath);
                        final long _tmpActionTime;
                        _tmpActionTime = _cursor.getLong(_cursorIndexOfActionTime);
                        _item.setActionTime(_tmpActionTime);
                        final String _tmpRemotePath;
                        _tmpRemotePath = _cursor.getString(_cursorIndexOfRemotePath);
                        _item.setRemotePath(_tmpRemotePath);
                        final long _tmpSuccessSize;
                        _tmpSuccessSize = _cursor.getLong(_cursorIndexOfSuccessSize);
                        _item.setSuccessSize(_tmpSuccessSize);
                        final boolean _tmpIsVideo;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsVideo);
                        // Any nonzero stored value reads as true, so values 1 and 2 both give true
                        // and 0 gives false.
                        _tmpIsVideo = _tmp != 0;
                        _item.setVideo(_tmpIsVideo);
                        final int _tmpTaskID;
                        _tmpTaskID = _cursor.getInt(_cursorIndexOfTaskID);
                        _item.setTaskID(_tmpTaskID);
                        final int _tmpRetry;
                        _tmpRetry = _cursor.getInt(_cursorIndexOfRetry);
                        _item.setRetry(_tmpRetry);
                        final String _tmpSerialNumber;
                        _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
                        _item.setSerialNumber(_tmpSerialNumber);
                        _result.add(_item);
                    }
                    // One bean is built per row, in query order: newest actionTime first.
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The pooled query is shared by every run of this Callable, so it can only be
                // released once the Callable is no longer reachable and is finalized.
                _statement.release();
            }
        });
    }

    @Override
    public List<UploadBean> loadUpload(final int type) {
        // Filters on uploadState and sorts by taskID descending, then actionTime ascending within
        // a task. For example, rows (task 5, t=200), (task 5, t=100) and (task 3, t=50) come back
        // as task 5 t=100, task 5 t=200, then task 3 t=50.
        final String _sql = "SELECT * FROM up_load where uploadState = ? ORDER BY taskID DESC, actionTime ASC";
        // Takes a query from Room's pool with one argument slot. The finally block returns it to
        // the pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // Argument positions start at 1, and this query's only placeholder takes the requested
        // state.
        _statement.bindLong(_argIndex, type);
        db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "up_load_id");
            final int _cursorIndexOfUploadState = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadState");
            final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
            final int _cursorIndexOfActionTime = CursorUtil.getColumnIndexOrThrow(_cursor, "actionTime");
            final int _cursorIndexOfRemotePath = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePath");
            final int _cursorIndexOfSuccessSize = CursorUtil.getColumnIndexOrThrow(_cursor, "successSize");
            final int _cursorIndexOfIsVideo = CursorUtil.getColumnIndexOrThrow(_cursor, "isVideo");
            final int _cursorIndexOfTaskID = CursorUtil.getColumnIndexOrThrow(_cursor, "taskID");
            final int _cursorIndexOfRetry = CursorUtil.getColumnIndexOrThrow(_cursor, "retry");
            final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serialNumber");
            // If no row matches the state, the loop adds nothing and the method returns an empty
            // list.
            final List<UploadBean> _result = new ArrayList<UploadBean>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final UploadBean _item;
                _item = new UploadBean();
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.setId(_tmpId);
                final int _tmpUploadState;
                _tmpUploadState = _cursor.getInt(_cursorIndexOfUploadState);
                _item.setUploadState(_tmpUploadState);
                final String _tmpFilePath;
                _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                _item.setFilePath(_tmpFilePath);
                final long _tmpActionTime;
                _tmpActionTime = _cursor.getLong(_cursorIndexOfActionTime);
                _item.setActionTime(_tmpActionTime);
                final String _tmpRemotePath;
                _tmpRemotePath = _cursor.getString(_cursorIndexOfRemotePath);
                _item.setRemotePath(_tmpRemotePath);
                final long _tmpSuccessSize;
                _tmpSuccessSize = _cursor.getLong(_cursorIndexOfSuccessSize);
                _item.setSuccessSize(_tmpSuccessSize);
                final boolean _tmpIsVideo;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsVideo);
                _tmpIsVideo = _tmp != 0;
                _item.setVideo(_tmpIsVideo);
                final int _tmpTaskID;
                _tmpTaskID = _cursor.getInt(_cursorIndexOfTaskID);
                _item.setTaskID(_tmpTaskID);
                final int _tmpRetry;
                _tmpRetry = _cursor.getInt(_cursorIndexOfRetry);
                _item.setRetry(_tmpRetry);
                final String _tmpSerialNumber;
                _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
                _item.setSerialNumber(_tmpSerialNumber);
                _result.add(_item);
            }
            // The list is returned from inside try, so the cursor and pooled statement are still
            // released in finally afterwards.
            return _result;
        } finally {
            _cursor.close();
            // The statement is released after the cursor is closed, because the cursor was created
            // from it.
            _statement.release();
        }
    }

    @Override
    public List<UploadBean> loadOneUpload(final int type) {
        // Uses the same filter and order as loadUpload, capped at one row. The list therefore
        // holds either nothing or loadUpload's first element for the same state.
        final String _sql = "SELECT * FROM up_load where uploadState = ? ORDER BY taskID DESC, actionTime ASC LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, type);
        db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "up_load_id");
            final int _cursorIndexOfUploadState = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadState");
            final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
            final int _cursorIndexOfActionTime = CursorUtil.getColumnIndexOrThrow(_cursor, "actionTime");
            final int _cursorIndexOfRemotePath = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePath");
            final int _cursorIndexOfSuccessSize = CursorUtil.getColumnIndexOrThrow(_cursor, "successSize");
            final int _cursorIndexOfIsVideo = CursorUtil.getColumnIndexOrThrow(_cursor, "isVideo");
            final int _cursorIndexOfTaskID = CursorUtil.getColumnIndexOrThrow(_cursor, "taskID");
            final int _cursorIndexOfRetry = CursorUtil.getColumnIndexOrThrow(_cursor, "retry");
            final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serialNumber");
            // With LIMIT 1 the count is 0 or 1, so callers must check for an empty list before
            // taking element 0.
            final List<UploadBean> _result = new ArrayList<UploadBean>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final UploadBean _item;
                _item = new UploadBean();
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.setId(_tmpId);
                final int _tmpUploadState;
                _tmpUploadState = _cursor.getInt(_cursorIndexOfUploadState);
                _item.setUploadState(_tmpUploadState);
                final String _tmpFilePath;
                _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                _item.setFilePath(_tmpFilePath);
                final long _tmpActionTime;
                _tmpActionTime = _cursor.getLong(_cursorIndexOfActionTime);
                _item.setActionTime(_tmpActionTime);
                final String _tmpRemotePath;
                _tmpRemotePath = _cursor.getString(_cursorIndexOfRemotePath);
                _item.setRemotePath(_tmpRemotePath);
                final long _tmpSuccessSize;
                _tmpSuccessSize = _cursor.getLong(_cursorIndexOfSuccessSize);
                _item.setSuccessSize(_tmpSuccessSize);
                final boolean _tmpIsVideo;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsVideo);
                _tmpIsVideo = _tmp != 0;
                _item.setVideo(_tmpIsVideo);
                final int _tmpTaskID;
                _tmpTaskID = _cursor.getInt(_cursorIndexOfTaskID);
                _item.setTaskID(_tmpTaskID);
                final int _tmpRetry;
                _tmpRetry = _cursor.getInt(_cursorIndexOfRetry);
                _item.setRetry(_tmpRetry);
                final String _tmpSerialNumber;
                _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
                _item.setSerialNumber(_tmpSerialNumber);
                _result.add(_item);
            }
            // The result holds at most one bean: the highest taskID among rows with this state,
            // and the earliest actionTime within that task.
            return _result;
        } finally {
            _cursor.close();
            // The statement is returned to the pool whether the mapping succeeds or throws.
            _statement.release();
        }
    }
}
