/*
 * Declares the Room data access interface for t_gnss_info. It provides insert-or-replace, update
 * and delete by primary key with affected-row counts, a LiveData view of the whole table, and a
 * pattern lookup by file name.
 */
package com.ralravex.dashcam.device.executetask.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.ralravex.dashcam.device.executetask.data.bean.GnssInfoBean;

import java.util.List;

@Dao
public interface GnssInfoDao {


    /**
     * REPLACE means a bean whose id already exists overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertGnssInfo(GnssInfoBean item);

    @Update
    int updateGnssInfo(GnssInfoBean gnssInfoBean);

    @Delete
    int deleteGnssInfo(GnssInfoBean gnssInfoBean);

    /**
     * Room re-runs this query and emits a new list on the LiveData whenever the table changes.
     */
    @Query("SELECT * FROM t_gnss_info")
    LiveData<List<GnssInfoBean>> getGnssInfo();

    /**
     * The argument is used as a LIKE pattern, so the caller supplies any wildcards; for example,
     * "%abc%" matches names containing abc, while "abc" alone matches only that exact name.
     */
    @Query("SELECT * FROM t_gnss_info WHERE file_name like :fileName")
    List<GnssInfoBean> getGnssInfoByFileName(String fileName);

}
