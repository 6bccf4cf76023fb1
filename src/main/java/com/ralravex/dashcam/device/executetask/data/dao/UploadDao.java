/*
 * Declares the UploadBean operations: insert, delete and update returning counts, a live list,
 * list lookups taking updata_state or id, and deleteAll.
 */
package com.ralravex.dashcam.device.executetask.data.dao;

import androidx.lifecycle.LiveData;

import com.ralravex.dashcam.device.executetask.data.bean.UploadBean;

import java.util.List;

public interface UploadDao {
    void insertUpload(UploadBean uploadBean);

    int deleteUpload(UploadBean uploadBean);

    int updateUpload(UploadBean uploadBean);

    LiveData<List<UploadBean>> loadUploadLive();

    List<UploadBean> loadUpload(int updata_state);

    List<UploadBean> loadOneUpload(int id);

    void deleteAll();
}
