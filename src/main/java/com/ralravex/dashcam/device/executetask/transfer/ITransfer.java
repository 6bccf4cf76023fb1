/*
 * Contract for a file upload transport: callers refresh settings, check readiness, connect, upload
 * an UploadBean, abort or close, and receive outcomes through a status listener; it also gets the
 * size of remote files and deletes them by directory and name.
 */
package com.ralravex.dashcam.device.executetask.transfer;

import com.ralravex.dashcam.device.executetask.data.bean.UploadBean;
import com.ralravex.dashcam.device.executetask.task.UploadFileTask;

public interface ITransfer {
    void updateParameter();

    boolean isNoNeedRetry();

    boolean checkCondition();

    void makeConnect() throws Exception;

    void uploadFile(UploadBean uploadBean) throws Exception;

    UploadBean getCurrentUploadBean();

    boolean abortUpload(UploadBean uploadBean);

    void closeConnect();

    void setUploadStatusListener(UploadFileTask.UploadStatusListener listener);

    long getRemoteFileLength(String remoteDirectoryPath, String remoteFileName);

    void deleteFile(String remoteDirectoryPath, String remoteFileName);

}
