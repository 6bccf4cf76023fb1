/*
 * Takes video query requests that arrive as VDOSearchEvent on the event bus, queues them, and
 * handles them one at a time on a single background thread. Query type "0" looks up one named
 * recording and queues it for upload. Type "1" asks the camera for a clip around a given time by
 * posting a CameraMediaEvent. Type "2" searches one camera's recordings in a time window, reports
 * the list and queues every file not already pending. Each stage is reported through triggerResp,
 * and two listeners carry on the reporting: one prepares temp copies, reports upload progress and
 * deletes the copies afterwards, the other reports event-clip results.
 */
package com.ralravex.dashcam.device.carrecorder.task;

import android.text.TextUtils;
import android.util.Log;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.executetask.data.DatabaseUtil;
import com.ralravex.dashcam.device.executetask.data.SyncMessageAnnotation;
import com.ralravex.dashcam.device.executetask.data.bean.UploadBean;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;
import com.ralravex.dashcam.device.executetask.event.VDOSearchEvent;
import com.ralravex.dashcam.device.executetask.task.UploadFileTask;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventRFQ;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryVDO;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTask;
import com.ralravex.dashcam.device.executetask.utils.MediaFileNameUtils;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoSearchTask extends BaseTask {
    private static final String TAG = "VideoSearchTask";

    /**
     * Keys are the recording's own file name and values are the temp path it is uploaded from. A
     * type "2" request skips any recording already used as a key, so overlapping windows do not
     * queue one file twice; recycleFilePath removes entries by value once the upload ends.
     */
    private final HashMap<String, String> mUploadFilesMap = new HashMap<>();//<sourceVideoFileName, tempVideoFilePath>

    /**
     * Holder idiom: the singleton is built by class loading on the first getInstance call.
     */
    private static class SingleInstanceHolder {
        private static final VideoSearchTask instance = new VideoSearchTask();
    }

    public static VideoSearchTask getInstance() {
        return SingleInstanceHolder.instance;
    }

    private ExecutorService mSingleSearchThreadExecutor;
    /**
     * Unbounded buffer between the event-bus thread that offers requests and the search thread
     * that drains them.
     */
    private final LinkedBlockingQueue<VDOSearchEvent> mVideoEventData;//store event data which video_request
    /**
     * True while a drain runnable is working; execute() only submits a new runnable while this is
     * false.
     */
    private boolean mIsHandlingVDO = false;

    /**
     * Both listeners are registered here, so upload and event-video callbacks reach the singleton
     * from its first use.
     */
    private VideoSearchTask() {
        mVideoEventData = new LinkedBlockingQueue<>();
        mSingleSearchThreadExecutor = Executors.newSingleThreadExecutor();
        UploadFileTask.getInstance(Utils.getApp()).addUploadStatusListener(mUploadStatusListener);
        GenEventVideoTask.getInstance(Utils.getApp()).addGenEventVideoListener(mGenEventVideoListener);
    }

    /**
     * Runs on an EventBus background thread; null events are dropped, and each event is queued
     * before execute() so a drain already running can pick it up.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventHandler(VDOSearchEvent event) {
        if (event != null) {
            mVideoEventData.offer(event);
            execute();
        }
    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    @Override
    protected void refreshParameter() {

    }

    @Override
    protected void execute() {
        // A shut-down executor rejects new work, so a fresh one is made and the flag cleared
        // before submitting.
        if (mSingleSearchThreadExecutor.isShutdown()) {
            mSingleSearchThreadExecutor = Executors.newSingleThreadExecutor();
            mIsHandlingVDO = false;
        }

        if (!mIsHandlingVDO) {
            mSingleSearchThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Drains until the queue reads empty, then clears the flag and checks again:
                    // an event offered while the flag was still true would otherwise wait for the
                    // next request; the resubmitted runnable runs after this one on the same
                    // thread.
                    mIsHandlingVDO = true;
                    VDOSearchEvent searchEvent = mVideoEventData.poll();
                    while (searchEvent != null) {
                        execute(searchEvent);
                        if (mVideoEventData.size() < 1) {
                            break;
                        }
                        searchEvent = mVideoEventData.poll();
                    }
                    mIsHandlingVDO = false;
                    if (!mVideoEventData.isEmpty()) {
                        execute();
                    }
                }
            });
        }
    }

    /**
     * Serial number plus temp path of the last reported upload start; repeated onUploadStart
     * callbacks for the same file then send the start code only once. Static, so it is shared
     * beyond this instance.
     */
    private static String mLastUploadStartKey = "";

    /**
     * While an update is running, every request gets the confirm-failure code for its own query
     * type and nothing else is done.
     */
    private void execute(VDOSearchEvent event) {
        if (UpdateManager.isUpdating()) {
            triggerResp(event.queryType, RespQueryVDO.getCodeByConfirm(event.queryType, false), event.videoSource, event.serialNumber);
        } else {
            // When set, reported names and temp file names carry the request's serial number.
            boolean showSN = MessageCFG.At.isShowRTOSerialNumber();
            // The reported name gets the serial appended, e.g. source "A" with serial "7" becomes
            // "A_7". Acceptance is confirmed before the search, so the host sees a confirm code
            // and then a search code.
            if ("0".equals(event.queryType)) {
                String remoteVideoFileName = event.videoSource;
                if (showSN) {
                    remoteVideoFileName = event.videoSource + "_" + event.serialNumber;
                }

                triggerResp(event.queryType, RespQueryVDO.getCodeByConfirm("0", true), remoteVideoFileName, event.serialNumber);

                // An empty result means no recording matched, which sends the search-failure code
                // instead of queuing an upload.
                String path = MediaFileNameUtils.searchVideoFileByName(event.videoSource);
                if (!TextUtils.isEmpty(path)) {
                    // The temp file is only named here; onUploadPrepare copies the recording to
                    // this path just before the upload.
                    String tempVideoFilePath;
                    if (showSN) {
                        String fileName = MediaFileNameUtils.genFileNameWithSerialNumber(path, event.serialNumber);
                        tempVideoFilePath = FileUtils.getTmpPath(Utils.getApp()) + File.separator + fileName;
                    } else {
                        tempVideoFilePath = FileUtils.getTmpPath(Utils.getApp()) + File.separator + MediaFileNameUtils.getFileNameByPath(path);
                    }

                    triggerResp(event.queryType, RespQueryVDO.getCodeBySearch("0", true), remoteVideoFileName, event.serialNumber);

                    // Task ID 11 is what the upload listener uses to recognise this record and map
                    // it back to query type "0"; runTask starts the uploader on the inserted
                    // record.
                    UploadBean uploadBean = new UploadBean();
                    uploadBean.setUploadState(SyncMessageAnnotation.LOCAL);
                    uploadBean.setActionTime(System.currentTimeMillis());
                    uploadBean.setFilePath(tempVideoFilePath);
                    uploadBean.setVideo(true);
                    uploadBean.setRemotePath(MediaFileNameUtils.getRemoteVideoPath(tempVideoFilePath));
                    uploadBean.setTaskID(11);
                    uploadBean.setSerialNumber(event.serialNumber);
                    DatabaseUtil.UPLOAD_DAO.insertUpload(uploadBean);
                    LoggerUtil.f("03", TAG, "add uploadVideo path = " + tempVideoFilePath + " serialNumber = " + uploadBean.getSerialNumber());
                    UploadFileTask.getInstance(Utils.getApp()).runTask();

                } else {
                    triggerResp(event.queryType, RespQueryVDO.getCodeBySearch("0", false), remoteVideoFileName, event.serialNumber);
                }
            } else if ("1".equals(event.queryType)) {
                // A non-numeric camera id is refused with the confirm-failure code and handling
                // stops there.
                int cameraId;
                try {
                    cameraId = Integer.parseInt(event.videoSource);
                } catch (Exception e) {
                    triggerResp(event.queryType, RespQueryVDO.getCodeByConfirm(event.queryType, false), event.videoSource, event.serialNumber);
                    return;
                }
                triggerResp(event.queryType, RespQueryVDO.getCodeByConfirm("1", true), event.videoSource, event.serialNumber);

                // Objects.requireNonNull throws NullPointerException if parseDate returns null for
                // videoTime. Search results for this type are reported later from the
                // GenEventVideoTask callbacks, which send under query type "1".
                CameraMediaEvent.postVDO(cameraId, Objects.requireNonNull(DateTimeUtil.parseDate(event.videoTime)).getTime(), NumberUtils.parseInt(event.preDuration), NumberUtils.parseInt(event.postDuration), event.serialNumber);

            } else if ("2".equals(event.queryType)) {
                //RTO video durations request
                String startTimeStr = event.videoTime;
                // The window end is the start plus duration minutes: a start of 07:05:05 with
                // duration "10" ends at 07:15:05. The start string is passed on as received, while
                // the end is formatted by DateTimeUtil.
                Date startTime = DateTimeUtil.parseDate(event.videoTime);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(startTime);
                calendar.add(Calendar.MINUTE, NumberUtils.parseInt(event.duration));
                String endTimeStr = DateTimeUtil.getYyyyMMddHHmmss(calendar.getTimeInMillis());

                LoggerUtil.f("03", TAG, "VIDEO_DURATION_REQUEST startTimeStr = " + startTimeStr + " endTimeStr = " + endTimeStr);

                // videoSource is parsed straight to the camera id for the search; the result may
                // be null, which the size checks below treat as empty.
                List<File> files = MediaFileNameUtils.searchIncludeSubSection(Integer.parseInt(event.videoSource), 1, 0, startTimeStr, endTimeStr, true);
                LoggerUtil.f("03", TAG, "VIDEO_DURATION_REQUEST files.length = " + (files != null ? files.size() : 0));

                if (files != null && files.size() > 0) {
                    triggerResp(event.queryType, RespQueryVDO.getCodeByConfirm("2", true), event.videoSource, event.serialNumber);

                    // The found list is reported before any per-file codes; the empty branch also
                    // calls RespEventRFQ.send, with the null or empty list.
                    RespEventRFQ.send(files, event.serialNumber);

                    // Collects only temp paths newly put into mUploadFilesMap; each gets a
                    // search-success code under its short name before any upload record is
                    // written.
                    ArrayList<String> newFiles = null;
                    for (File file : files) {
                        String originalFileName = file.getName();
                        String filePath = file.getAbsolutePath();
                        if (mUploadFilesMap.containsKey(originalFileName)) {
                            LoggerUtil.f("03", TAG, "VIDEO_DURATION_REQUEST filePath = " + filePath + " already in mUploadFilesMap, skip");
                            continue;
                        }
                        String tempVideoFilePath;
                        if (showSN) {
                            String fileName = MediaFileNameUtils.genFileNameWithSerialNumber(filePath, event.serialNumber);
                            tempVideoFilePath = FileUtils.getTmpPath(Utils.getApp()) + File.separator + fileName;
                        } else {
                            tempVideoFilePath = FileUtils.getTmpPath(Utils.getApp()) + File.separator + MediaFileNameUtils.getFileNameByPath(filePath);
                        }

                        Log.d(TAG, "mUploadFileMap.put originalFileName = " + originalFileName + " filePath = " + tempVideoFilePath);
                        mUploadFilesMap.put(originalFileName, tempVideoFilePath);

                        String shortTempVideoFilePath = MediaFileNameUtils.getShortFileNameByPath(tempVideoFilePath);

                        triggerResp(event.queryType, RespQueryVDO.getCodeBySearch("2", true), shortTempVideoFilePath, event.serialNumber);

                        if (null == newFiles) {
                            newFiles = new ArrayList<>();
                        }
                        newFiles.add(tempVideoFilePath);
                    }

                    // One upload record per new file with task ID 16, which maps back to query
                    // type "2"; runTask is called after each insert.
                    if (null != newFiles && newFiles.size() > 0) {
                        for (String tempFilePath : newFiles) {
                            UploadBean uploadBean = new UploadBean();
                            uploadBean.setUploadState(SyncMessageAnnotation.LOCAL);
                            uploadBean.setActionTime(System.currentTimeMillis());
                            uploadBean.setFilePath(tempFilePath);
                            uploadBean.setVideo(true);
                            uploadBean.setRemotePath(MediaFileNameUtils.getRemoteVideoPath(tempFilePath));
                            uploadBean.setTaskID(16);
                            uploadBean.setSerialNumber(event.serialNumber);
                            DatabaseUtil.UPLOAD_DAO.insertUpload(uploadBean);
                            LoggerUtil.f("03", TAG, "add upload (RTO Video_Duration_Request) filePath = " + tempFilePath + " serialNumber = " + uploadBean.getSerialNumber());
                            UploadFileTask.getInstance(Utils.getApp()).runTask();
                        }
                    }

                } else {
                    RespEventRFQ.send(files, event.serialNumber);
                    triggerResp(event.queryType, RespQueryVDO.getCodeBySearch("2", false), event.videoSource, event.serialNumber);
                }

            }
        }
    }

    private final UploadFileTask.UploadStatusListener mUploadStatusListener = new UploadFileTask.UploadStatusListener() {
        @Override
        public void onUploadPrepare(UploadBean data) {
            // Only task IDs 11 and 16 get a temp copy: the serial is stripped from the temp name
            // to find the source recording, which is copied when the temp file is missing and the
            // source exists. If the temp file already exists, the else branch logs the error too.
            if (data.getTaskID() == 11 || data.getTaskID() == 16) {
                String originalFileName = MediaFileNameUtils.getFileNameWithoutSerialNumber(data.getFilePath());
                String path = MediaFileNameUtils.searchVideoFileByName(originalFileName);

                Log.d(TAG, "originalFileName = " + originalFileName + ", path = " + path + ", data.getFilePath = " + data.getFilePath());
                if (!FileUtils.isFileExists(data.getFilePath()) && FileUtils.isFileExists(path)) {
                    FileUtils.copy(path, data.getFilePath());
                } else {
                    LoggerUtil.e("03", TAG, "onUploadPrepare file(" + path + ") not exists");
                }
            }
        }

        @Override
        public void onUploadStart(UploadBean data) {
            // Reports the start code for its query type, skipped when the same serial and path
            // were the last start reported.
            if (data.getTaskID() == 11 ||
                    data.getTaskID() == 12 ||
                    data.getTaskID() == 16) {
                String queryType = getQueryTypeByTaskID(data.getTaskID());
                String shortTempVideoFilePath = MediaFileNameUtils.getShortFileNameByPath(data.getFilePath());
                String serialNumber = data.getSerialNumber() != null ? data.getSerialNumber() : "";
                String channgeKey = serialNumber + data.getFilePath();
                if (!mLastUploadStartKey.equals(channgeKey)) {
                    mLastUploadStartKey = channgeKey;
                    triggerResp(queryType, RespQueryVDO.getCodeByUploadStart(queryType), shortTempVideoFilePath, serialNumber);
                }
            }
        }

        // Reports completion, then deletes the temp copy and frees its map entry so a later
        // request can queue that recording again.
        @Override
        public void onUploadFinish(UploadBean data) {
            if (data.getTaskID() == 11 ||
                    data.getTaskID() == 12 ||
                    data.getTaskID() == 16) {
                String queryType = getQueryTypeByTaskID(data.getTaskID());
                String shortTempVideoFilePath = MediaFileNameUtils.getShortFileNameByPath(data.getFilePath());
                String serialNumber = data.getSerialNumber() != null ? data.getSerialNumber() : "";
                triggerResp(queryType, RespQueryVDO.getCodeByUploadFinish(queryType), shortTempVideoFilePath, serialNumber);

                String filePath = data.getFilePath();
                Log.d(TAG, "VDO onUploadFinish filePath = " + filePath);
                recycleFilePath(filePath);
            }
        }

        // isSame is passed on to pick the failure code; the temp copy and its map entry are
        // dropped as on success.
        @Override
        public void onUploadFails(UploadBean data, boolean isSame) {
            if (data.getTaskID() == 11 ||
                    data.getTaskID() == 12 ||
                    data.getTaskID() == 16) {
                String queryType = getQueryTypeByTaskID(data.getTaskID());
                String shortTempVideoFilePath = MediaFileNameUtils.getShortFileNameByPath(data.getFilePath());
                String serialNumber = data.getSerialNumber() != null ? data.getSerialNumber() : "";
                triggerResp(queryType, RespQueryVDO.getCodeByUploadFails(queryType, isSame), shortTempVideoFilePath, serialNumber);

                String filePath = data.getFilePath();
                recycleFilePath(filePath);
            }
        }
    };

    /**
     * Expects exactly query type, code, name and serial number; other lengths are ignored. The
     * query type itself is not sent, since the code was already chosen from it.
     */
    @Override
    protected void triggerResp(Object... args) {
        if (args != null && args.length == 4) {
            ProtocolControl.INSTANCE.REPORT.sendVDO(args[1].toString(), args[2].toString(), args[3].toString());
        }
    }

    /**
     * removeIf drops every entry whose value equals the path, and the temp file is deleted only if
     * it exists, so a repeat call is harmless.
     */
    private void recycleFilePath(String filePath) {
        Log.d(TAG, "recycleFilePath = " + filePath);

        if (mUploadFilesMap != null && mUploadFilesMap.containsValue(filePath)) {
            Log.d(TAG, "recycleFilePath = " + filePath + " containsValue , will remove, result = " + mUploadFilesMap.entrySet().removeIf(entry -> filePath.equals(entry.getValue())));
        }
        if (FileUtils.isFileExists(filePath)) {
            FileUtils.delete(filePath);
        }
    }

    /**
     * Only event type 240 is reported. Its hex form gives "F0" in the name, and the suffix is "1"
     * when the temp video exists, else "2"; the serial is appended when the setting is on.
     */
    private void triggerGenVDOEventResp(CameraMediaEvent event, boolean isTempVideoExists, String code) {
        if (event.mEventType == 240) {
            //event 觸發中獲取影片 ==> 名稱為「20240426_070505_F0_1」（或是20240426_070505_F0_2），顯示序號時改為「20240426_070505_F0_1_Serial number」
            String fileName = DateTimeUtil.getYyyyMMdd_HHmmss(event.mEventTime) + "_" + Integer.toHexString(event.mEventType).toUpperCase() + "_" + (isTempVideoExists ? "1" : "2");
            String serialNumber = event.mSerialNumber != null ? event.mSerialNumber : "";
            String remoteVideoFileName = fileName;
            if (MessageCFG.At.isShowRTOSerialNumber()) {
                remoteVideoFileName = fileName + "_" + serialNumber;
            }
            triggerResp("1", code, remoteVideoFileName, serialNumber);
        }
    }

    /**
     * Maps task ID to query type: 12 to "1", 16 to "2", and every other ID, 11 included, to "0".
     */
    private String getQueryTypeByTaskID(int taskID) {
        if (12 == taskID) {
            return "1";
        } else if (16 == taskID) {
            return "2";
        }
        return "0";
    }

    @Override
    public void stop() {

    }

    /**
     * A successful find sends nothing; only a finished merge sends the type "1" search-success
     * code, and a failed find or merge sends the type "1" search-failure code.
     */
    private final GenEventVideoTask.GenEventVideoListener mGenEventVideoListener = new GenEventVideoTask.GenEventVideoListener() {
        @Override
        public void onFoundSuccessful(CameraMediaEvent event, boolean isTempVideoExists) {

        }

        @Override
        public void onFoundFails(CameraMediaEvent event, boolean isTempVideoExists) {
            triggerGenVDOEventResp(event, isTempVideoExists, RespQueryVDO.getCodeBySearch("1", false));
        }

        @Override
        public void onMergeFinish(CameraMediaEvent event, boolean isTempVideoExists) {
            triggerGenVDOEventResp(event, isTempVideoExists, RespQueryVDO.getCodeBySearch("1", true));
        }

        @Override
        public void onMergeFails(CameraMediaEvent event, boolean isTempVideoExists) {
            triggerGenVDOEventResp(event, isTempVideoExists, RespQueryVDO.getCodeBySearch("1", false));
        }
    };
}
