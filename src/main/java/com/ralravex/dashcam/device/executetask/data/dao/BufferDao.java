/*
 * Declares the Room data access interface for the buffer table. Most operations are scoped to one
 * protocolType: insert or replace, delete the oldest rows, clear, list and count. One sweep
 * deletes rows by command across every protocol type.
 */
package com.ralravex.dashcam.device.executetask.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.ralravex.dashcam.device.executetask.data.bean.BufferBean;

import java.util.List;

@Dao
public interface BufferDao {


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<BufferBean> list);


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(BufferBean bean);

    @Delete
    void delete(BufferBean bean);

    /**
     * Deletes the rows with the lowest ids of one protocol type and returns how many went. For
     * example, limit 5 with only 3 matching rows deletes 3 and returns 3.
     */
    @Query("DELETE FROM buffer WHERE id IN " +
            "( SELECT id FROM buffer WHERE protocolType = :protocolType ORDER BY id LIMIT :limit )")
    int delete(int protocolType, int limit);

    @Query("delete from buffer where protocolType=:protocolType")
    void deleteAll(int protocolType);

    /**
     * Rows come back grouped by bufType, with insertion order by id inside each group.
     */
    @Query("select * from buffer where protocolType=:protocolType ORDER BY bufType, id")
    List<BufferBean> getAllBuf(int protocolType);

    @Query("select count(*) from buffer where protocolType=:protocolType")
    int getBufSize(int protocolType);

    /**
     * Not limited to one protocolType. By SQL NOT IN rules, a row whose cmd is NULL is never
     * matched, so it is never deleted.
     */
    @Query("delete from buffer where cmd not in (:cmdList)")
    void deleteAll(List<String> cmdList);
}
