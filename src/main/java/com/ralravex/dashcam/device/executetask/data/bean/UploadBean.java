/*
 * Defines a Room entity for one file-transfer record, with its local and remote paths, the time
 * the file's event happened, a progress size, a retry count, a state and a task ID. The nested
 * TaskID int set names the task kinds. getUploadTaskIdByEventType turns a camera event type into
 * one of those task IDs, and the caller then stores it through setTaskID.
 */
package com.ralravex.dashcam.device.executetask.data.bean;

import androidx.annotation.IntDef;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.ralravex.dashcam.device.executetask.data.dao.QuecDeviceDaoConst;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent.EventType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Entity(tableName = QuecDeviceDaoConst.T_UPLOAD_INFO)
public class UploadBean {

    /**
     * SOURCE retention means the annotation exists only for compile-time lint checks and is gone
     * at runtime, so nothing stops other ints from reaching the taskID field. The values are not
     * contiguous: 0 to 2, 11 to 16, then 99.
     */
    @IntDef({TaskID.NORMAL_TASK_ID, TaskID.NORMAL_MIDDLE_TASK_ID, TaskID.NORMAL_HIGH_TASK_ID,
            TaskID.VDO_FILE_TASK_ID, TaskID.VDO_TIME_RANGE_TASK_ID, TaskID.PIC_FILE_TASK_ID,
            TaskID.PIC_TIME_RANGE_TASK_ID, TaskID.PIC_REAL_TIME_TASK_ID, TaskID.PSL_FILE_TASK_ID,
            TaskID.VDO_DURATION_REQUEST_TASK_ID})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TaskID {
        int NORMAL_TASK_ID = 0;
        int NORMAL_MIDDLE_TASK_ID = 1;
        int NORMAL_HIGH_TASK_ID = 2;
        int VDO_FILE_TASK_ID = 11;
        int VDO_TIME_RANGE_TASK_ID = 12;
        int PIC_FILE_TASK_ID = 13;
        int PIC_TIME_RANGE_TASK_ID = 14;
        int PIC_REAL_TIME_TASK_ID = 15;
        int VDO_DURATION_REQUEST_TASK_ID = 16;
        int PSL_FILE_TASK_ID = 99;
    }


    @PrimaryKey(autoGenerate = true)
    private int id;

    /**
     * uploadState is a plain int with no named values in this class, so its meaning depends on the
     * code that sets and reads it.
     */
    int uploadState;                //上传状态
    String filePath;                    //本地路径
    long actionTime;            //文件真正发生的时间
    String remotePath;                  //远程路径
    long successSize;
    /**
     * The leading "is" makes the accessors isVideo() and setVideo(), not getIsVideo().
     */
    boolean isVideo;            //true：视频；false：图片
    int taskID;                     //任务标记
    int retry;
    String serialNumber;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUploadState() {
        return uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getActionTime() {
        return actionTime;
    }

    public void setActionTime(long actionTime) {
        this.actionTime = actionTime;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public long getSuccessSize() {
        return successSize;
    }

    /**
     * The parameter is named success_size but simply overwrites successSize; no check keeps it
     * non-negative or increasing.
     */
    public void setSuccessSize(long success_size) {
        this.successSize = success_size;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

    public int getTaskID() {
        return taskID;
    }

    public void setTaskID(int taskID) {
        this.taskID = taskID;
    }


    public int getRetry() {
        return retry;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }

    public void setSerialNumber(String sn) {
        this.serialNumber = sn;
    }
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Prints only taskID, the two paths and the serial number; id, state, time, size, type and
     * retry count are left out.
     */
    @Override
    public String toString() {
        return "UploadBean{" +
                "taskID='" + taskID + '\'' +
                ",filePath='" + filePath + '\'' +
                ", remotePath='" + remotePath + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                '}';
    }

    /**
     * Reads no instance fields, so the result depends only on eventType, and it does not change
     * taskID itself. Examples: OVER_SPEED returns 1 (NORMAL_MIDDLE), CRASH returns 2
     * (NORMAL_HIGH), VDO_MERGE returns 12 (VDO_TIME_RANGE), and any unlisted value returns 0.
     */
    @TaskID
    public int getUploadTaskIdByEventType(int eventType) {
        // Case labels must be compile-time constants, so the EventType members used here have to
        // be constant ints.
        switch (eventType) {
            case EventType.IGNITION_ON:
            case EventType.IGNITION_OFF:
            case EventType.EXTERNAL_POWER_DISCONNECTED:
            case EventType.HARSH_ACCELERATION:
            case EventType.HARSH_BRAKING:
            case EventType.HARSH_TURNING:
            case EventType.OVER_SPEED:
                return TaskID.NORMAL_MIDDLE_TASK_ID;
            case EventType.CRASH:
            case EventType.ECALL_BUTTON_CLICK:
            case EventType.ECALL_BUTTON_LONG_PRESSING:
            case EventType.GEO_PEO_FENCE:
                return TaskID.NORMAL_HIGH_TASK_ID;
            case EventType.VDO_MERGE:
                return TaskID.VDO_TIME_RANGE_TASK_ID;
            // Every unlisted event falls back to NORMAL_TASK_ID, so this method never returns the
            // picture, file, duration or 99 task IDs.
            default:
                return TaskID.NORMAL_TASK_ID;
        }
    }
}
