/*
 * Holds the media event and file paths of the most recent PSG capture until something decides
 * whether to keep it. If it is kept, a PSG report is sent when the event mask allows it, and each
 * cached front and back picture or video that exists on disk is queued for upload. If it is
 * discarded, those files are deleted. Either way the cache is cleared afterwards. A
 * SaveStateManager listener registered in the constructor ends each round: if the capture was not
 * already discarded it is kept, and then the keep flag and cache are reset for the next capture.
 */
package com.ralravex.dashcam.device.executetask.trackair.task;

import com.ralravex.dashcam.common.utils.FileUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.executetask.data.DatabaseUtil;
import com.ralravex.dashcam.device.executetask.data.SyncMessageAnnotation;
import com.ralravex.dashcam.device.executetask.data.bean.UploadBean;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;
import com.ralravex.dashcam.device.executetask.task.UploadFileTask;
import com.ralravex.dashcam.device.executetask.trackair.CFG_RMD_EventMaskControl;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageRMD;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.MediaFileNameUtils;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

public class CachePSGHandleTask {
    private static final String TAG = "CachePSGHandleTask";
    private boolean mIsKeepPSG = true;
    private CameraMediaEvent mLastPSGMediaEvent = null;
    private String mLastPSGFrontPicturePath = null;
    private String mLastPSGBackPicturePath = null;
    private String mLastPSGFrontVideoPath = null;
    private String mLastPSGBackVideoPath = null;

    public static CachePSGHandleTask getInstance() {
        return SingleHolder.INSTANCE;
    }

    private static class SingleHolder {
        private static final CachePSGHandleTask INSTANCE = new CachePSGHandleTask();
    }

    private CachePSGHandleTask() {
        // The listener treats a pending capture as kept unless notifyKeepPSGEvent(false) was
        // called first. After a discard, mIsKeepPSG stays false until this listener sets it back
        // to true, so the next save-state notice uploads nothing.
        SaveStateManager.getInstance().addListener(saveState -> {
            if (mIsKeepPSG) {
                notifyKeepPSGEvent(true);
            }
            mIsKeepPSG = true;
            mLastPSGMediaEvent = null;
            mLastPSGFrontPicturePath = null;
            mLastPSGBackPicturePath = null;
            mLastPSGFrontVideoPath = null;
            mLastPSGBackVideoPath = null;
        }, 400, false);
    }

    /**
     * 缓存 PSG 事件
     */
    public void cachePSGEvent(CameraMediaEvent event) {
        LoggerUtil.d("0A", TAG, "cachePSGEvent - blockSleep 10s, cameraMediaEvent = " + event);
        // Only the latest event is kept; a second call before the capture is resolved replaces the
        // first.
        mLastPSGMediaEvent = event;
    }

    /**
     * 缓存 PSG 抓拍照片路径
     */
    public void cachePSGPicturePath(String path, boolean isFront) {
        // This strips only the last "_link" in the path, because the lookahead rejects any "_link"
        // that has another after it. For example "a_link_b_link.jpg" becomes "a_link_b.jpg". The
        // path must be non-null, since replaceFirst is called on it.
        path = path.replaceFirst("(?s)_link(?!.*?_link)", "");
        LoggerUtil.d("0A", TAG, "cachePSGPicturePath - psgPicturePath = " + path + ", isFront = " + isFront);
        if (isFront) {
            mLastPSGFrontPicturePath = path;
        } else {
            mLastPSGBackPicturePath = path;
        }
    }

    public boolean isKeepPSG() {
        return mIsKeepPSG;
    }

    public void cachePSGVideoPath(String path, boolean isFront) {
        LoggerUtil.d("0A", TAG, "cachePSGVideoPath - psgVideoPath = " + path + ", isFront = " + isFront);
        if (isFront) {
            mLastPSGFrontVideoPath = path;
        } else {
            mLastPSGBackVideoPath = path;
        }
    }

    /**
     * 通知拍照/拍视频是否保留
     */
    public void notifyKeepPSGEvent(boolean isKeepPSG) {
        LoggerUtil.d("0A", TAG, "notifyKeepPSGEvent  isKeep = " + isKeepPSG);
        // The flag is stored before the files are handled, so isKeepPSG reports the latest
        // decision even while the deletes or uploads are still running.
        mIsKeepPSG = isKeepPSG;
        if (!isKeepPSG) {
            if (FileUtils.isFileExists(mLastPSGFrontPicturePath)) {
                FileUtils.delete(mLastPSGFrontPicturePath);
            }
            if (FileUtils.isFileExists(mLastPSGBackPicturePath)) {
                FileUtils.delete(mLastPSGBackPicturePath);
            }
            if (FileUtils.isFileExists(mLastPSGFrontVideoPath)) {
                FileUtils.delete(mLastPSGFrontVideoPath);
            }
            if (FileUtils.isFileExists(mLastPSGBackVideoPath)) {
                FileUtils.delete(mLastPSGBackVideoPath);
            }
        } else {
            // The report needs both the event-mask check and a cached event. Files are uploaded
            // even when no report is sent.
            if (CFG_RMD_EventMaskControl.isSendEvent(MessageRMD.At.isReportPSG(),
                    ProtocolControl.get(IProtocolConfig.CFG.class).isReportRespPSG(),
                    "PSG") && mLastPSGMediaEvent != null) {
                LoggerUtil.d("0A", TAG, "---notifyKeepPSGEvent mLastPSGMediaEvent = " + mLastPSGMediaEvent);
                ProtocolControl.INSTANCE.REPORT.sendPSG(mLastPSGMediaEvent.mEventTime);
            }
            if (FileUtils.isFileExists(mLastPSGFrontPicturePath)) {
                // Pictures are passed with isVideo false and videos with true; this picks both the
                // upload rule and the remote path builder.
                uploadPsgFile(mLastPSGFrontPicturePath, false);
            }
            if (FileUtils.isFileExists(mLastPSGBackPicturePath)) {
                uploadPsgFile(mLastPSGBackPicturePath, false);
            }
            if (FileUtils.isFileExists(mLastPSGFrontVideoPath)) {
                uploadPsgFile(mLastPSGFrontVideoPath, true);
            }
            if (FileUtils.isFileExists(mLastPSGBackVideoPath)) {
                uploadPsgFile(mLastPSGBackVideoPath, true);
            }
        }
        // Clearing the cache here means each capture is reported, uploaded or deleted at most
        // once.
        mLastPSGMediaEvent = null;
        mLastPSGFrontPicturePath = null;
        mLastPSGBackPicturePath = null;
        mLastPSGFrontVideoPath = null;
        mLastPSGBackVideoPath = null;
    }

    private void uploadPsgFile(String psgFilePath, boolean isVideo) {
        // The event type is read from the file name and decides whether this kind of media uploads
        // at all and which upload task id it gets.
        int eventType = MediaFileNameUtils.getEventType(psgFilePath);
        boolean isNeedUploadFile = isVideo ? CameraMediaEvent.isNeedUploadVideoByEventType(eventType)
                : CameraMediaEvent.isNeedUploadPicByEventType(eventType);
        if (isNeedUploadFile) {
            UploadBean file = new UploadBean();
            file.setUploadState(SyncMessageAnnotation.LOCAL);
            file.setActionTime(System.currentTimeMillis());
            file.setFilePath(psgFilePath);
            file.setVideo(isVideo);
            file.setTaskID(file.getUploadTaskIdByEventType(eventType));
            String remotePath = isVideo ? MediaFileNameUtils.getRemoteVideoPath(psgFilePath) : MediaFileNameUtils.getRemotePicPath(psgFilePath);
            file.setRemotePath(remotePath);
            // The file is recorded as LOCAL in the upload table first, and then the upload task is
            // started to pick it up.
            DatabaseUtil.UPLOAD_DAO.insertUpload(file);
            UploadFileTask.getInstance(Utils.getApp()).runTask();
        }
    }


}
