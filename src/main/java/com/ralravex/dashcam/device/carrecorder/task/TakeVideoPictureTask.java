/*
 * Collects picture requests, takes or finds the pictures, and reports them back over the device
 * protocol. Requests arrive from the event bus or from addTakeVideoPictureEvent and wait in a
 * queue. A single-thread executor drains that queue. For remote requests, the code either returns
 * a cached picture, extracts frames from recorded video around a given time, or asks the camera
 * for a live shot that comes back later through the picture listener. Each picture is then either
 * stored as an upload record for UploadFileTask or streamed as text packets through triggerResp.
 * The upload listener answers and deletes the file once the upload ends.
 */
package com.ralravex.dashcam.device.carrecorder.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.TimeUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.carrecorder.camera.RalraVexCameraOperator;
import com.ralravex.dashcam.device.carrecorder.utils.video.DefaultVideoFileHandle;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.executetask.data.DatabaseUtil;
import com.ralravex.dashcam.device.executetask.data.SyncMessageAnnotation;
import com.ralravex.dashcam.device.executetask.data.bean.UploadBean;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;
import com.ralravex.dashcam.device.executetask.event.TakeVideoPictureEvent;
import com.ralravex.dashcam.device.executetask.task.UploadFileTask;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryPIC;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTask;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.MediaFileNameUtils;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 *
 * 拍照、采集视频帧并上传图片
 */
public class TakeVideoPictureTask extends BaseTask {

    private static final String TAG = "TakeVideoPictureTask";

    /**
     * Unbounded queue written by the event-bus thread and by addTakeVideoPictureEvent callers, and
     * drained only by handlePictureEvent on the executor thread.
     */
    private final LinkedBlockingQueue<TakeVideoPictureEvent> mPictureEventDatas = new LinkedBlockingQueue<>();

    /**
     * Runs every handlePictureEvent job one after another; stop() shuts it down and execute()
     * replaces it.
     */
    private ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * True while handlePictureEvent is draining the queue; it lets execute() skip submitting extra
     * drain jobs, and it is volatile because producers read it from other threads.
     */
    private volatile boolean mIsHandlingPicture = false;

    private Context mContext = null;

    /**
     *  保存实时拍照事件，防止拍照并发
     */
    private TakeVideoPictureEvent mLastPicRealTimeEvent = null;

    /**
     * Used only when pictureSource is 2 to note that the first of two live pictures has arrived,
     * so the pending event is cleared on the second.
     */
    private boolean mIsFirstPicFinish = false;

    private long mLastFrontPictureTimeByInterval = 0;

    private long mLastBackPictureTimeByInterval = 0;

    /**
     * Registers both listeners once; the holder class below makes sure only one instance, and so
     * one registration, exists.
     */
    private TakeVideoPictureTask() {
        UploadFileTask.getInstance(Utils.getApp()).addUploadStatusListener(mUploadStatusListener);
        TakePictureTask.getInstance(Utils.getApp()).addPictureListener(mTakePictureListener);
    }

    /**
     * Only uploads with task IDs 13, 14 or 15 belong to this class: 13 is used for cached
     * pictures, 14 for video frames and 15 for live pictures.
     */
    private UploadFileTask.UploadStatusListener mUploadStatusListener = new UploadFileTask.UploadStatusListener() {

        @Override
        public void onUploadStart(UploadBean uploadBean) {

        }

        @Override
        public void onUploadFinish(UploadBean uploadBean) {
            // Reports the upload result with the short file name, then removes the uploaded copy,
            // so only files made for upload are deleted.
            if (uploadBean.getTaskID() == 13 || uploadBean.getTaskID() == 14 || uploadBean.getTaskID() == 15) {
                String queryType = getQueryTypeByTaskID(uploadBean.getTaskID());

                String showFileName = MediaFileNameUtils.getShortFileNameByPath(uploadBean.getFilePath());
                String status = RespQueryPIC.getUploadCodeStatus(queryType, true, false);
                String serialNum = uploadBean.getSerialNumber();
                // A null serial number is replaced with an empty string because triggerResp calls
                // toString on each value.
                if (serialNum == null) {
                    serialNum = "";
                }
                triggerResp(serialNum, status, showFileName);

                String filePath = uploadBean.getFilePath();
                Log.d(TAG, "PIC onUploadFinish filePath = " + filePath);
                if(FileUtils.isFileExists(filePath)) {
                    // isSuccess = true, 删除上传图片文件，节省存储空间
                    FileUtils.delete(filePath);
                }
            }
        }

        @Override
        public void onUploadFails(UploadBean uploadBean, boolean isFileServiceError) {
            // Same reply and cleanup as onUploadFinish, but the status marks failure and passes on
            // whether the file service caused it.
            if (uploadBean.getTaskID() == 13 || uploadBean.getTaskID() == 14 || uploadBean.getTaskID() == 15) {
                String queryType = getQueryTypeByTaskID(uploadBean.getTaskID());

                String showFileName = MediaFileNameUtils.getShortFileNameByPath(uploadBean.getFilePath());
                String status = RespQueryPIC.getUploadCodeStatus(queryType, false, isFileServiceError);
                String serialNum = uploadBean.getSerialNumber();
                if (serialNum == null) {
                    serialNum = "";
                }
                triggerResp(serialNum, status, showFileName);

                String filePath = uploadBean.getFilePath();
                if(FileUtils.isFileExists(filePath)) {
                    // isSuccess = false, 删除上传图片文件，节省存储空间
                    FileUtils.delete(filePath);
                }
            }
        }
    };

    /**
     * Receives every picture the camera produces and keeps only live pictures that match a pending
     * event from queryType "1" (no time given) or "2".
     */
    private TakePictureTask.PictureNextProcessListener mTakePictureListener = new TakePictureTask.PictureNextProcessListener() {
        @Override
        public void notifyPictureGenerate(String filePath) {
            // 实时图拍照，收到照片
            if(242 == MediaFileNameUtils.getEventType(filePath)
                    && mLastPicRealTimeEvent != null) {
                // The pending event supplies the upload type, query type, serial number and camera
                // settings; task ID 15 ties the later upload result back to this path.
                handlePictureByFilePath(mLastPicRealTimeEvent, filePath, 15);
                int pictureSource = NumberUtils.parseInt(mLastPicRealTimeEvent.pictureSource);
                // 双摄像头时等待两张照片都到达
                if(2 == pictureSource) {
                    // Example: with pictureSource 2, the first picture sets the flag and keeps the
                    // event; the second picture clears both, so the next live request no longer
                    // has to wait.
                    if(mIsFirstPicFinish) {
                        mLastPicRealTimeEvent = null;
                        mIsFirstPicFinish = false;
                    } else {
                        mIsFirstPicFinish = true;
                    }
                } else {
                    mLastPicRealTimeEvent = null;
                }
            }
        }
    };

    /**
     * Lazy, thread-safe singleton through the holder idiom: the instance is built on first call.
     */
    public static TakeVideoPictureTask getInstance() {
        return SingleInstanceHolder.instance;
    }

    private static class SingleInstanceHolder {
        private final static TakeVideoPictureTask instance = new TakeVideoPictureTask();
    }

    /**
     * mContext stays null until this is called; it is the context later passed to
     * UploadFileTask.getInstance in the upload paths.
     */
    public void init(Context context) {
        mContext = context;
    }

    /**
     * Schedules a drain of the queue. The flag check avoids queuing needless jobs, and the job
     * checks the flag again because it may run after another drain has started or finished.
     */
    @Override
    protected void execute() {
        // stop() shuts the executor down, so the next event creates a fresh one, which first
        // waits for the old one to finish, and clears the busy flag.
        if(mSingleThreadExecutor.isShutdown()) {
            ExecutorService previousExecutor = mSingleThreadExecutor;
            mSingleThreadExecutor = Executors.newSingleThreadExecutor();
            mSingleThreadExecutor.execute(() -> awaitTermination(previousExecutor));
            mIsHandlingPicture = false;
        }
        // If the flag is already true, the running handlePictureEvent will see the new event in
        // its loop or in its finally block.
        if(!mIsHandlingPicture) {
            mSingleThreadExecutor.execute(() -> {
                if (!mIsHandlingPicture) {
                    handlePictureEvent();
                }
            });
        }
    }

    /**
     * Clears the flag and shuts the executor down; under ExecutorService rules, jobs already
     * submitted still run, but new ones are rejected until execute() replaces the executor.
     */
    @Override
    public void stop() {
        mIsHandlingPicture = false;
        if(mSingleThreadExecutor != null && !mSingleThreadExecutor.isShutdown()) {
            mSingleThreadExecutor.shutdown();
        }
    }

    @Override
    protected void refreshParameter() {

    }

    @Override
    protected void triggerResp(Object... extraObjects) {
        // Three values send one reply: serial number, status and file name. Four values stream the
        // file named by the fourth value in packets. Any other count sends nothing.
        if (extraObjects != null && extraObjects.length == 3) {
            ProtocolControl.INSTANCE.REPORT.sendPIC(
                    extraObjects[0].toString(),
                    extraObjects[1].toString(),
                    extraObjects[2].toString()
            );
        } else if (extraObjects != null && extraObjects.length == 4) {
            // A missing file sends nothing, so the caller's reply is lost without notice.
            File file = new File(extraObjects[3].toString());
            if (file.exists()) {
                FileReader fileReader = null;
                //按1000个字符分包发送
                int len = (int) ((file.length() + 999) / 1000);
                // The packet total is a ceiling division of the byte length: a 2500-byte file
                // gives (2500+999)/1000 = 3 packets of up to 1000 characters.
                int pkgIndex = 0;
                try {
                    fileReader = new FileReader(file);
                    //分包读取每次读取1000个字符
                    char[] packetText = new char[1000];
                    int res = fileReader.read(packetText);
                    // Each packet carries the total, its 1-based index, its character count and
                    // its text; a read of -1 at end of file ends the loop.
                    while (res > 0) {
                        pkgIndex++;
                        //serialNumber, status, filename, totalPkt, pktIndex, recordCount, packetText
                        ProtocolControl.INSTANCE.REPORT.sendPIC(
                                extraObjects[0].toString(),
                                extraObjects[1].toString(),
                                MediaFileNameUtils.getShortFileNameByPath(extraObjects[3].toString()),
                                String.valueOf(len),
                                String.valueOf(pkgIndex),
                                String.valueOf(res),
                                String.valueOf(packetText, 0, res)
                        );
                        res = fileReader.read(packetText);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fileReader != null) {
                        try {
                            fileReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }
    }

    /**
     * Runs on an event-bus background thread, so the offer and the scheduling never block the
     * posting thread on picture work.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventHandler(TakeVideoPictureEvent takeVideoPictureEvent) {
        LoggerUtil.d("0302", TAG, "onEventHandler = " + takeVideoPictureEvent);
        mPictureEventDatas.offer(takeVideoPictureEvent);
        execute();
    }

    /**
     * Returning true asks the base task to take part in event-bus registration, which is what
     * delivers onEventHandler.
     */
    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    /**
     * 插入图片抓拍事件
     *
     * @param inputVideoSource  抓拍的视频源
     * @param takeVideoPictureType   抓拍类型
     *                       0: 仅在PRS模式开启时处理
     *                       1: 远程抓拍（RTO）
     */
    public void addTakeVideoPictureEvent(String inputVideoSource, byte takeVideoPictureType) {
        // Type 0 requests are dropped at once unless PRS mode is on; type 1 is always queued.
        if(takeVideoPictureType == 0) {
            if(!ProtocolControl.get(IProtocolConfig.PRS.class).isEnableMode()) {
                //PRS模式未开启不处理
                return;
            }
        }
        TakeVideoPictureEvent takeVideoPictureEvent = new TakeVideoPictureEvent();
        takeVideoPictureEvent.inputVideoSource = inputVideoSource;
        takeVideoPictureEvent.takeVideoPictureType = takeVideoPictureType;
        mPictureEventDatas.offer(takeVideoPictureEvent);
        execute();
    }

    /**
     * Drains the queue on the executor thread. Only type 1 events are processed; events of any
     * other type are taken off the queue and dropped.
     */
    private void handlePictureEvent() {
        mIsHandlingPicture = true;
        try {
            TakeVideoPictureEvent eventData = mPictureEventDatas.poll();
            // Requests are handled strictly in arrival order, one at a time, so a slow frame
            // extraction delays the requests after it.
            while (eventData != null) {
                LoggerUtil.d("0302", TAG, "handlePictureEvent eventData = " + eventData.inputVideoSource + "," + eventData.takeVideoPictureType);
                if (eventData.takeVideoPictureType == 1) {
                    handlePictureEventByRTO(eventData);
                }
                // Stops as soon as the queue looks empty; an event offered right after this check
                // is picked up by the finally block.
                if (mPictureEventDatas.size() < 1)
                    break;

                eventData = mPictureEventDatas.poll();
            }
        } finally {
            // The flag must be cleared before calling execute(); otherwise execute() would see it
            // set and schedule nothing.
            mIsHandlingPicture = false;
            if (!mPictureEventDatas.isEmpty()) {
                execute();
            }
        }
    }

    /**
     * Branches on queryType: "0" returns a cached picture by name, "1" returns pictures around a
     * time or a live shot when no time is given, and "2" asks for a live shot only. Any other
     * value does nothing.
     */
    private void handlePictureEventByRTO(TakeVideoPictureEvent eventData) {
        // 0-查询图片
        if ("0".equals(eventData.queryType)) {
            //先看缓存中是否有图片
            String cacheFilePath = MediaFileNameUtils.searchPicFileByName(eventData.pictureSource);
            // For queryType "0", pictureSource holds the picture name to look up, not a camera
            // number.
            String status = !TextUtils.isEmpty(cacheFilePath)
                    ? RespQueryPIC.getQueryCodeStatus(eventData.queryType, true)
                    : RespQueryPIC.getQueryCodeStatus(eventData.queryType, false);
            // The serial number is appended to the name in the event itself, so later code that
            // reads pictureSource sees the changed name.
            if (MessageCFG.At.isShowRTOSerialNumber()) {
                if (!TextUtils.isEmpty(eventData.pictureSource)) {
                    eventData.pictureSource = eventData.pictureSource + "_" + eventData.serialNumber;
                }
            }
            // The reply goes out before any upload; if no cached file was found,
            // handlePictureByFilePath returns at once and only the failure reply is sent.
            triggerResp(eventData.serialNumber, status, eventData.pictureSource);
            //原图直接回传
            handlePictureByFilePath(eventData, cacheFilePath, 13);
        } else if ("1".equals(eventData.queryType)) {
            // 1-为抓拍指定时间范围图片并按协议方式回传
            if (TextUtils.isEmpty(eventData.pictureTime)) {
                //参数中不带图片时间，使用当前时间实拍，应答文件名按时间戳手动拼接
                int loopCheck = 5; //等待5秒
                // Waits up to five one-second sleeps for a previous live request to finish; after
                // that, the new request takes over the pending slot anyway.
                while(mLastPicRealTimeEvent != null && loopCheck > 0) {
                    Log.d(TAG, "RTO-PIC TIME_RANGE_QUERY take realtime pic waiting " + loopCheck);
                    loopCheck--;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        //nothing
                    }
                }
                // The camera is asked for a picture; the file arrives later through
                // notifyPictureGenerate, which uses the event stored below.
                long currentTimeStamp = System.currentTimeMillis();
                CameraMediaEvent.post(
                        242,
                        currentTimeStamp,
                        eventData.pictureSource,
                        eventData.serialNumber
                );
                mLastPicRealTimeEvent = eventData;
                mIsFirstPicFinish = false;
                // Replies are sent at once with names built from the request time rather than from
                // real files: camera 0 gets a front name, 1 a back name, and 2 gets both.
                int pictureSource = NumberUtils.parseInt(eventData.pictureSource);
                if (0 == pictureSource || 2 == pictureSource) {
                    String status = RespQueryPIC.getQueryCodeStatus(eventData.queryType, true);
                    String frontFile = genFakeFileNameByTime(currentTimeStamp, 242, eventData.serialNumber, true);
                    triggerResp(eventData.serialNumber, status, frontFile);
                }
                // The back camera reply reports success only when
                // RalraVexCameraOperator.isBackDetect() is true.
                if (1 == pictureSource || 2 == pictureSource) {
                    String status = RalraVexCameraOperator.isBackDetect()
                            ? RespQueryPIC.getQueryCodeStatus(eventData.queryType, true)
                            : RespQueryPIC.getQueryCodeStatus(eventData.queryType, false);
                    String backFile = genFakeFileNameByTime(currentTimeStamp, 242, eventData.serialNumber, false);
                    triggerResp(eventData.serialNumber, status, backFile);
                }
            } else {
                Date pictureDate = DateTimeUtil.parseDate(eventData.pictureTime);
                // pictureCount includes the picture at the event time, so a count of N gives a
                // window of N-1 seconds.
                long intervalSeconds = Long.valueOf(eventData.pictureCount) - 1; // 时间范围图片数量，包含事件时间
                long intervalMillis = TimeUnit.SECONDS.toMillis(intervalSeconds);
                // The window is centred on the event time. Example: pictureCount 5 gives 4000 ms,
                // so the window runs from 2000 ms before to 2000 ms after; a count of 1 gives a
                // zero-length window.
                long startTimeStamp = pictureDate.getTime() - intervalMillis / 2;
                long endTimeStamp = pictureDate.getTime() + intervalMillis / 2; // 时间范围，以事件时间为中心
                String startTime = DateTimeUtil.getYyyyMMddHHmmss(startTimeStamp);
                String endTime = DateTimeUtil.getYyyyMMddHHmmss(endTimeStamp);
                Log.d(TAG, "handlePictureEventByRTO TIME_RANGE_QUERY startTime = " + startTime + ", endTime = " + endTime);
                // pictureSource must be a number here, because Integer.valueOf throws on other
                // text.
                List<File> listFiles = MediaFileNameUtils.searchIncludeSubSection(
                        Integer.valueOf(eventData.pictureSource),
                        1,
                        0,
                        startTime,
                        endTime,
                        true);

                Set<String> listPath = null;
                // Frame paths go into a LinkedHashSet, which drops duplicates and keeps the order
                // in which the files were found.
                if (listFiles != null && listFiles.size() > 0) {
                    LoggerUtil.d("0302", TAG, "handlePictureEventByRTO find files = " + Arrays.toString(listFiles.toArray()));
                    listPath = new LinkedHashSet<>();
                    for (File file : listFiles) {
                        String absolutePath = file.getAbsolutePath();
                        // Offsets are taken in milliseconds from the start time encoded in each
                        // file name.
                        long fileStartTime = MediaFileNameUtils.getDateByFileName(absolutePath).getTime();
                        long videoMediaDuration = DefaultVideoFileHandle.getInstance().getMediaDuration(absolutePath);
                        // Camera numbers in file names start at 1; index 0 picks the front
                        // settings and any other index picks the interior settings.
                        int cameraId = MediaFileNameUtils.getCameraSource(absolutePath) - 1; //换成安卓库index从0开始
                        Byte resolution;
                        Byte quality;
                        if(0 == cameraId) {
                            resolution = Byte.valueOf(eventData.frontCameraResolution);
                            quality = Byte.valueOf(eventData.frontCameraQuality);
                        } else {
                            resolution = Byte.valueOf(eventData.interiorCameraResolution);
                            quality = Byte.valueOf(eventData.interiorCameraQuality);
                        }
                        // 取开始时间相对文件开始时间的差值
                        int beforeTime = 0;
                        int afterTime = 0;
                        // Example with a window from 2000 ms before to 2000 ms after time t: a
                        // file starting 10000 ms before t gives offsets 8000 to 12000, and a file
                        // starting 1000 ms before t gives 0 to 3000.
                        if (startTimeStamp > fileStartTime) {
                            beforeTime = (int)(startTimeStamp - fileStartTime);
                            afterTime = beforeTime + (int) intervalMillis;
                        } else {
                            beforeTime = 0;
                            afterTime = (int)(endTimeStamp - fileStartTime);
                        }
                        // An empty or "0" uploadType means original pictures; any other value
                        // selects the other output of getKeyFrames.
                        boolean isOriginalFile = TextUtils.isEmpty(eventData.uploadType)
                                || "0".equals(eventData.uploadType);
                        List<String> keyFrames = DefaultVideoFileHandle.getInstance().getKeyFrames(
                                absolutePath,
                                (int) videoMediaDuration,
                                1000,
                                beforeTime,
                                afterTime,
                                resolution,
                                quality,
                                240,
                                isOriginalFile);
                        if (keyFrames != null && keyFrames.size() > 0) {
                            //修改压缩后的图片名字，加入流水号。
                            if (MessageCFG.At.isShowRTOSerialNumber()) {
                                // Each frame file is moved to a name that carries the serial
                                // number, and the new path is kept even if the move fails.
                                List<String> keyFramesWithSn = new ArrayList<>();
                                for (String string : keyFrames) {
                                    String pictureNameWithSn = MediaFileNameUtils.insertSerialNumberToPath(string, eventData.serialNumber);
                                    boolean moveResult = FileUtils.move(string, pictureNameWithSn);
                                    Log.d(TAG, "test-pictureNameWithSn = " + pictureNameWithSn + ", moveResult = " + moveResult);
                                    keyFramesWithSn.add(pictureNameWithSn);
                                }
                                keyFrames = keyFramesWithSn;
                            }
                            listPath.addAll(keyFrames);
                        }
                    }
                    // An empty set here means files were found but none gave a frame, which gets
                    // the failure reply in the else branch.
                    if (listPath.size() > 0) {
                        boolean hasSN = MessageCFG.At.isShowRTOSerialNumber();
                        // 双摄像头只找到一张图片时，对另一摄像头应答失败
                        if (Integer.parseInt(eventData.pictureSource) == 2) {
                            // With both cameras requested and only one picture found, the camera
                            // of the found picture is read from its name; for example, camera 1
                            // found gives index 0, so the failure reply goes to index 1.
                            if (listPath.size() == 1) {
                                String filePath0 = listPath.iterator().next();
                                Integer pictureSource0 = MediaFileNameUtils.getCameraSource(filePath0, hasSN);
                                int missingCameraSource = pictureSource0 - 1 == 0 ? 1 : 0;
                                String status0 = RespQueryPIC.getQueryCodeStatus(eventData.queryType, false);
                                triggerRespForTimeRang11X(eventData.serialNumber, status0, missingCameraSource, eventData.pictureTime);
                            }
                        }

                        // Each frame gets a success reply for its camera before its upload record
                        // is stored with task ID 14.
                        String lastFilePath = null;
                        for (String filePath : listPath) {
                            Integer pictureSource = MediaFileNameUtils.getCameraSource(filePath, hasSN);
                            pictureSource = pictureSource - 1;
                            if (filePath != null && filePath.equals(lastFilePath)) {
                                continue;
                            }
                            //先触发应答，再上传
                            String status = RespQueryPIC.getQueryCodeStatus(eventData.queryType, true);
                            triggerRespForTimeRang11X(eventData.serialNumber, status, pictureSource, eventData.pictureTime);
                            lastFilePath = filePath;
                            uploadPicture(eventData, filePath, 14);
                        }
                        // After all records are stored, one more runTask call starts the upload of
                        // the whole batch.
                        UploadFileTask.getInstance(mContext).runTask();
                    } else {
                        // Failure replies use the requested pictureSource, so a request for 2
                        // sends failures for both cameras.
                        String status = RespQueryPIC.getQueryCodeStatus(eventData.queryType, false);
                        triggerRespForTimeRang11X(eventData.serialNumber, status, Integer.parseInt(eventData.pictureSource), eventData.pictureTime);
                    }
                } else {
                    String status = RespQueryPIC.getQueryCodeStatus(eventData.queryType, false);
                    triggerRespForTimeRang11X(eventData.serialNumber, status, Integer.parseInt(eventData.pictureSource), eventData.pictureTime);
                    LoggerUtil.d("0302", TAG, "handlePictureEventByRTO find files == 0 !!");
                }
            }
        } else if ("2".equals(eventData.queryType)) {
            //2-拍摄照片并按协议类型方式回传
            //实时拍照
            CameraMediaEvent.post(
                    242,
                    System.currentTimeMillis(),
                    eventData.pictureSource
            );
            // Stores the event so notifyPictureGenerate can match the live picture to it; unlike
            // queryType "1", no reply is sent until the picture exists.
            mLastPicRealTimeEvent = eventData;
            mIsFirstPicFinish = false;
        }
    }

    /**
     * 处理图片文件
     */
    private void handlePictureByFilePath(TakeVideoPictureEvent eventData, String filePath, int taskType) {
        // Makes the file that gets uploaded and hands it to uploadPicture; an empty path means
        // nothing was found and returns without any action.
        if (TextUtils.isEmpty(filePath))
            return;

        //上传
        //图片回传类型为空或0时回传原图，否则进行base64编码
        Boolean isOriginalFile = TextUtils.isEmpty(eventData.uploadType)
                || "0".equals(eventData.uploadType)
                ? true : false;

        // Original pictures are copied into the temp folder, adding the serial number to the name
        // when the protocol asks for it; otherwise the output path is the source path with
        // ".base64" added.
        String copyPath = null;
        String pictureNameWithSn = null;
        // The camera number from the file name is made 0-based so that 0 means the front camera.
        Integer cameraSource = MediaFileNameUtils.getCameraSource(filePath);
        cameraSource = (cameraSource - 1);//android camera source 从0开始计数
        boolean isFrontCamera = 0 == cameraSource;
        if(isOriginalFile) {
            //不压缩不编码
            String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
            if(MessageCFG.At.isShowRTOSerialNumber()) {
                //加入流水号
                pictureNameWithSn = MediaFileNameUtils.genFileNameWithSerialNumber(fileName, eventData.serialNumber);
                copyPath = FileUtils.getTmpPath(Utils.getApp()) + pictureNameWithSn;
            } else {
                copyPath = FileUtils.getTmpPath(Utils.getApp()) + fileName;
            }
        } else {
            copyPath = filePath + ".base64";
        }

        //queryType = 0, 查询图片回传
        if("0".equals(eventData.queryType)) {
            // For query type 0 the cached source file is kept, and upload happens only if the copy
            // (the Base64 text of the picture when it is not sent as the original) succeeded.
            if (!isOriginalFile) {
                // For cached pictures, the source file stays where it is; only the derived copy is
                // written and later deleted by the upload listener.
                DefaultVideoFileHandle.getInstance().savePicFile(new File(filePath), copyPath, false);
            }
            // The upload only goes ahead if the original was copied or the converted file now
            // exists; otherwise just a log line is written.
            if (isOriginalFile ? FileUtils.copy(filePath, copyPath) : FileUtils.isFileExists(copyPath)) {
                uploadPicture(eventData, copyPath, taskType);
            } else {
                //复制图片失败
                LoggerUtil.d("0302", TAG, "handlePictureByFilePath , copy file fails! filePath = "
                        + filePath + ", copyPath = " + copyPath);
            }
            //queryType = 1, 指定时间回传
        } else if("1".equals(eventData.queryType)) {
            // queryType "1" reaches here through the live shot started when no picture time was
            // given; the camera file is converted or copied, then deleted.
            DefaultVideoFileHandle.getInstance().savePicFile(new File(filePath), copyPath, isOriginalFile);
            // The source is deleted without checking whether savePicFile produced the output.
            FileUtils.delete(filePath);
            uploadPicture(eventData, copyPath, taskType);
        } else if("2".equals(eventData.queryType)) {
            //queryType = 2, 抽帧图片，指定抽帧文件按协议类型方式回传
            //先进行转码，再回传
            DefaultVideoFileHandle.getInstance().savePicFile(
                    new File(filePath),
                    copyPath,
                    cameraSource,
                    Byte.valueOf(isFrontCamera
                            ? eventData.frontCameraResolution : eventData.interiorCameraResolution),
                    Byte.valueOf(isFrontCamera
                            ? eventData.frontCameraQuality : eventData.interiorCameraQuality),
                    isOriginalFile);
            //删除转码之前的文件
            FileUtils.delete(filePath);
            // Resolution and quality come from the front or interior settings of the request,
            // chosen by the camera index found above.
            uploadPicture(eventData, copyPath, taskType);
        }
        // Starts the upload worker even when uploadPicture did not insert a record.
        UploadFileTask.getInstance(mContext).runTask();
    }

    /**
     * Original pictures go through the upload database and are reported by the upload listener.
     * Other pictures are sent at once as text packets with a success status, so the listener is
     * never involved.
     */
    private void uploadPicture(TakeVideoPictureEvent eventData, String filePath, int taskType) {
        //图片回传类型为空或0时原图入库上传，否则按base64分包回传
        Boolean isOriginalFile = TextUtils.isEmpty(eventData.uploadType)
                || "0".equals(eventData.uploadType) ? true : false;
        if(isOriginalFile) {
            String filePathUri = MediaFileNameUtils.getRemotePicPath(filePath);
            UploadBean uploading = new UploadBean();
            uploading.setUploadState(SyncMessageAnnotation.LOCAL);
            uploading.setActionTime(System.currentTimeMillis());
            uploading.setFilePath(filePath);
            uploading.setTaskID(taskType);
            uploading.setRemotePath(filePathUri);
            uploading.setSerialNumber(eventData.serialNumber);
            // The record starts in the LOCAL state; taskType is stored as the task ID, which the
            // upload listener filters on.
            DatabaseUtil.UPLOAD_DAO.insertUpload(uploading);
            UploadFileTask.getInstance(mContext).runTask();
        } else {
            //base64分包回传
            String status = RespQueryPIC.getUploadCodeStatus(eventData.queryType, true, false);
            // The four-value form makes triggerResp stream this file; the third value is not part
            // of the packets.
            triggerResp(eventData.serialNumber, status, eventData.pictureSource, filePath);
        }
    }

    /**
     * Builds the reply name from the timestamp: pattern yyyyMMdd_HHmmss_, then the photo type in
     * upper-case hex, then "_1" for front or "_2" for back, and "_serial" when serial numbers are
     * enabled.
     */
    private String genFakeFileNameByTime(long timeStamp, int photoType, String serialNumber, boolean isFrontCamera) {
        String hex = Integer.toHexString(photoType).toUpperCase();
        boolean hasSn = MessageCFG.At.isShowRTOSerialNumber();
        return TimeUtils.date2String(new Date(timeStamp), "yyyyMMdd_HHmmss_") + hex + "_" + (isFrontCamera?"1":"2") + (hasSn?("_" + serialNumber):"");
    }

    /**
     * Same name layout as genFakeFileNameByTime, but the time is parsed from the request's time
     * text.
     */
    private String genFakeFileNameByTimeStr(String timeStr, int photoType, String serialNumber, boolean isFrontCamera) {
        String hex = Integer.toHexString(photoType).toUpperCase();
        boolean hasSn = MessageCFG.At.isShowRTOSerialNumber();
        return TimeUtils.date2String(DateTimeUtil.parseDate(timeStr), "yyyyMMdd_HHmmss_") + hex + "_" + (isFrontCamera?"1":"2") + (hasSn?("_" + serialNumber):"");
    }

    /**
     * Sends one reply per requested camera, using the time-range photo type and the requested
     * time: 0 gives front, 1 gives back, 2 gives both, and any other value sends nothing.
     */
    private void triggerRespForTimeRang11X(String serialNumber, String status, int pictureSource, String pictureTime) {
        if (0 == pictureSource || 2 == pictureSource) {
            String frontFile = genFakeFileNameByTimeStr(pictureTime, 240, serialNumber, true);
            triggerResp(serialNumber, status, frontFile);
        }
        if (1 == pictureSource || 2 == pictureSource) {
            String backFile = genFakeFileNameByTimeStr(pictureTime, 240, serialNumber, false);
            triggerResp(serialNumber, status, backFile);
        }
    }

    /**
     * Maps task IDs back to the query type used in upload replies: 14 and 15 give "1", while 13
     * and any other ID give "0".
     */
    private String getQueryTypeByTaskID(int taskID) {
        String queryType = "0";
        switch (taskID) {
            case 14:
            case 15:
                queryType = "1";
                break;
            default:
                break;
        }
        return queryType;
    }

}
