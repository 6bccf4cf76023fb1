/*
 * Implements BufferDao directly on a RoomDatabase. The constructor builds an insert adapter, a
 * delete-by-id adapter and two reusable delete statements once, and the methods reuse them. Every
 * write runs inside its own transaction that commits only if setTransactionSuccessful is reached.
 * Reads map each cursor row back into a BufferBean by column name. Each method first asserts that
 * no suspending transaction is active on the database.
 */
package com.ralravex.dashcam.device.executetask.data.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ralravex.dashcam.device.executetask.data.bean.BufferBean;

import java.util.ArrayList;
import java.util.List;

public final class BufferDao_Impl implements BufferDao {
  private final RoomDatabase __db;

  /**
   * Uses INSERT OR REPLACE, so a bean whose id matches an existing row overwrites that whole row.
   */
  private final EntityInsertionAdapter<BufferBean> __insertionAdapterOfBufferBean;

  private final EntityDeletionOrUpdateAdapter<BufferBean> __deletionAdapterOfBufferBean;

  /**
   * A SharedSQLiteStatement hands out one compiled statement. Each use must acquire it and then
   * release it, as the two delete methods do in their finally blocks.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public BufferDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBufferBean = new EntityInsertionAdapter<BufferBean>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indices used below: 1 is id, up to 9, which is
        // phoneNumber.
        return "INSERT OR REPLACE INTO `buffer` (`id`,`prefix`,`cmd`,`countNumber`,`dateTime`,`protocolType`,`bufType`,`content`,`phoneNumber`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BufferBean value) {
        // A null id is bound as SQL NULL rather than a number; the nullable columns below follow
        // the same null-or-value pattern.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        // prefix and cmd are read as fields on the bean, while the other columns go through
        // getters.
        if (value.prefix == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.prefix);
        }
        if (value.cmd == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.cmd);
        }
        stmt.bindLong(4, value.getCountNumber());
        if (value.getDateTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDateTime());
        }
        stmt.bindLong(6, value.getProtocolType());
        stmt.bindLong(7, value.getBufType());
        if (value.getContent() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getContent());
        }
        if (value.getPhoneNumber() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPhoneNumber());
        }
      }
    };
    this.__deletionAdapterOfBufferBean = new EntityDeletionOrUpdateAdapter<BufferBean>(__db) {
      @Override
      public String createQuery() {
        // Matches on id only. A bean with a null id binds NULL, and `id = NULL` matches no row, so
        // nothing is deleted.
        return "DELETE FROM `buffer` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BufferBean value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The subquery picks the first `limit` ids in ascending order, so the earliest-inserted
        // rows of that protocol type go first.
        final String _query = "DELETE FROM buffer WHERE id IN ( SELECT id FROM buffer WHERE protocolType = ? ORDER BY id LIMIT ? )";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from buffer where protocolType=?";
        return _query;
      }
    };
  }

  /**
   * The whole list goes in one transaction. If any row's insert throws, setTransactionSuccessful
   * is skipped and endTransaction rolls back every row of this call.
   */
  @Override
  public void insert(final List<BufferBean> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfBufferBean.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insert(final BufferBean bean) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The new rowid is captured before commit and returned only after the finally block ends the
      // transaction.
      long _result = __insertionAdapterOfBufferBean.insertAndReturnId(bean);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final BufferBean bean) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle deletes the matching row; the affected-row count it yields is discarded here.
      __deletionAdapterOfBufferBean.handle(bean);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final int protocolType, final int limit) {
    __db.assertNotSuspendingTransaction();
    // Arguments are bound before the transaction opens. For example, protocolType 2 and limit 10
    // give `protocolType = 2 ... LIMIT 10`.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, protocolType);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, limit);
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows removed, which is the method's result.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // The statement is released after endTransaction, even on failure, so the shared statement
      // returns to reuse.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void deleteAll(final int protocolType) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, protocolType);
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
  public List<BufferBean> getAllBuf(final int protocolType) {
    final String _sql = "select * from buffer where protocolType=? ORDER BY bufType, id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, protocolType);
    __db.assertNotSuspendingTransaction();
    // The read runs without an explicit transaction; the cursor and the pooled query are both
    // freed in the finally block.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so a missing column throws instead of reading the wrong
      // index.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPrefix = CursorUtil.getColumnIndexOrThrow(_cursor, "prefix");
      final int _cursorIndexOfCmd = CursorUtil.getColumnIndexOrThrow(_cursor, "cmd");
      final int _cursorIndexOfCountNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "countNumber");
      final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
      final int _cursorIndexOfProtocolType = CursorUtil.getColumnIndexOrThrow(_cursor, "protocolType");
      final int _cursorIndexOfBufType = CursorUtil.getColumnIndexOrThrow(_cursor, "bufType");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumber");
      // The list is presized to the cursor's row count so it does not grow while rows are added.
      final List<BufferBean> _result = new ArrayList<BufferBean>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BufferBean _item;
        _item = new BufferBean();
        final Long _tmpId;
        // The isNull check keeps a NULL id as null; getLong alone would turn it into 0.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        _item.prefix = _cursor.getString(_cursorIndexOfPrefix);
        _item.cmd = _cursor.getString(_cursorIndexOfCmd);
        _item.setCountNumber(_cursor.getInt(_cursorIndexOfCountNumber));
        _item.setDateTime(_cursor.getString(_cursorIndexOfDateTime));
        _item.setProtocolType(_cursor.getInt(_cursorIndexOfProtocolType));
        _item.setBufType(_cursor.getInt(_cursorIndexOfBufType));
        _item.setContent(_cursor.getString(_cursorIndexOfContent));
        _item.setPhoneNumber(_cursor.getString(_cursorIndexOfPhoneNumber));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getBufSize(final int protocolType) {
    final String _sql = "select count(*) from buffer where protocolType=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, protocolType);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // count(*) always yields one row, so the 0 fallback only applies if the cursor unexpectedly
      // comes back empty.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll(final List<String> cmdList) {
    __db.assertNotSuspendingTransaction();
    // The SQL is built per call with one placeholder per list element. For example, ["A","B"]
    // gives `cmd not in (?,?)` with A at index 1 and B at index 2. Because of this, the statement
    // is compiled fresh each time rather than shared.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("delete from buffer where cmd not in (");
    final int _inputSize = cmdList.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : cmdList) {
      // A null element binds NULL. Under SQL NOT IN rules, a NULL in the list makes the test NULL
      // for every cmd not equal to another element, so those rows are not deleted.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
