/*
 * Receives start and stop requests for streaming over RTMP, either live camera video or recorded
 * files, and passes them to the device server over IPC. onEventHandler screens each SODStreamEvent
 * on the event-bus thread, then hands it to a four-thread pool where execute normalises the URL
 * and branches on the stream type. Major-event starts register a time-range RtmpState and ask for
 * an event video to be built; the GenEventVideoTask listener pushes the merged result once it is
 * ready. RtmpState updates arrive in onRtmpStateHandler, which reports each result through
 * triggerResp and then checkStreamPush. checkStreamPush holds a sleep block while anything is
 * pushing and frees it five seconds after pushing stops.
 */
package com.ralravex.dashcam.device.carrecorder.task;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.FileUtils;
import com.ralravex.dashcam.common.utils.HttpUtils;
import com.ralravex.dashcam.common.utils.IPCSocketUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.carrecorder.camera.RalraVexCameraOperator;
import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.common.data.TFCardStateManager;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;
import com.ralravex.dashcam.device.executetask.event.SODStreamEvent;
import com.ralravex.dashcam.device.executetask.mcu.slp.SleepManager;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTask;
import com.ralravex.dashcam.device.executetask.trackair.task.WaitOtherCompleteTask;
import com.ralravex.dashcam.device.executetask.utils.MediaFileNameUtils;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;
import com.ralravex.dashcam.device.preview.preview.RtmpVDOBusiness;
import com.ralravex.dashcam.device.preview.preview.data.RtmpState;
import com.ralravex.dashcam.device.preview.rtmp.RtmpConnectManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StreamPushTask extends BaseTask {
    /**
     * Created lazily by getInstance; the constructor is private, so this is the only way to obtain
     * the task.
     */
    private static StreamPushTask INSTANCE;
    private RtmpVDOBusiness rtmpVDOBusiness;

    /**
     * Runs execute off the event-bus thread, so up to four requests can be in progress at the same
     * time and may touch the shared fields below concurrently.
     */
    private final ExecutorService mFixedThreadExecutor = Executors.newFixedThreadPool(4);

    private static final String TAG = "rtmpStreamPushTask";
    /**
     * Time and event of the last request that was dispatched; the camera branch of onEventHandler
     * uses them to drop repeats that arrive within one second.
     */
    private long mLastEventTime = -1;
    /**
     * Also read by onMergeFinish for the frameNumber of the merged-file push, so that push uses
     * whichever request was dispatched most recently.
     */
    private SODStreamEvent mLastSODStreamEvent = null;

    private long mLastHttpPostFailureTime = -1;

    /**
     * Last major-event state registered with RtmpConnectManager; restartWebServer uses it to reset
     * that registration when a major-event IPC call fails.
     */
    private RtmpState mLastTimeRangeRtmpState = null;

    /**
     * Token returned by blockSleep while this task holds the sleep block; null means no block is
     * held, which keeps the block from being taken twice.
     */
    String mPushLockUUID = null;
    /**
     * Created on first use by checkStreamPush and runs on its own HandlerThread, where the delayed
     * lock release is processed.
     */
    private Handler mHandler = null;

    /**
     * 1000 * 60 * 60 * 4 = 14,400,000 ms, a four-hour limit passed to each blockSleep call.
     */
    private static final long MAX_BLOCK_TIME_OUT = 1000 * 60 * 60 * 4;

    /**
     * What value of the only message mHandler handles; checkStreamPush removes it before
     * rescheduling it, so at most one release is pending.
     */
    private static final int HANDLE_MSG_RELEASE_LOCK = 1;

    /**
     * Camera id sent for plain file pushes, which are chosen by file, not by camera.
     */
    private static final String INVALID_CAMERA_ID = "-1";
    /**
     * Every file push passes this as the audio flag; only live camera pushes pass the requester's
     * pushingAudio value.
     */
    private static final String FILE_PUSHING_AUDIO = "1";

    /**
     * Handles completion of the event videos that a major-event start asks for through
     * CameraMediaEvent.postSOD; registered in init.
     */
    private GenEventVideoTask.GenEventVideoListener mGenEventVideoListener = new GenEventVideoTask.GenEventVideoListener() {
        @Override
        public void onFoundSuccessful(CameraMediaEvent cameraMediaEvent, boolean isVideo) {
        }

        // A failed search reports sub-code 6 for a start and frees the time-range registration
        // kept in the event's tag object.
        @Override
        public void onFoundFails(CameraMediaEvent cameraMediaEvent, boolean isVideo) {
            triggerGenSODEventResp(cameraMediaEvent, isVideo, RtmpState.getCodeStatus(true, SOD_STREAM_MAJOR_EVENT, "6"));
        }

        @Override
        public void onMergeFinish(CameraMediaEvent cameraMediaEvent, boolean isVideo) {
            // Only event type 241 belongs to this flow; other merged events are ignored.
            if(cameraMediaEvent.mEventType != 241)
                return;
            // Rebuilds the name execute reported for this event: event time, 241 as upper-case hex
            // "F1", then 1 for the video and 2 for the other variant, e.g. 20240101_120000_F1_1
            // (illustrative).
            String videoSource = DateTimeUtil.getYyyyMMdd_HHmmss(cameraMediaEvent.mEventTime) + "_"
                    + Integer.toHexString(cameraMediaEvent.mEventType).toUpperCase() + "_" + (isVideo ? "1" : "2");
            if(MessageCFG.At.isShowRTOSerialNumber()) {
                videoSource = videoSource + "_" + cameraMediaEvent.mSerialNumber;
            }
            // The URL was kept by setTimeRangePushRtmpState and is looked up again by the event's
            // yyyyMMddHHmmss time; null means the registration has been removed.
            String url = RtmpConnectManager.getInstance().getTimeRangeUrlByEventTime(DateTimeUtil.getYyyyMMddHHmmss(cameraMediaEvent.mEventTime));
            if (url != null) {
                // Camera id "0" or "1" follows isVideo, the reverse of the +1 suffix used in
                // execute; start and end times are single spaces because the file is already
                // merged.
                performPushFile(isVideo ? "0" : "1", true, SOD_STREAM_MAJOR_EVENT, videoSource, " ", " ", url, FILE_PUSHING_AUDIO, mLastSODStreamEvent.frameNumber, cameraMediaEvent.mSerialNumber);
            } else {
                // With no URL left, nothing will push the merged file, so it is deleted rather
                // than kept on the card.
                String videoPath = MediaFileNameUtils.searchVideoFileByName(videoSource);
                if (FileUtils.isFileExists(videoPath)) {
                    FileUtils.delete(videoPath);
                }
                LoggerUtil.e("0307", TAG, "TimeRange onMergeFinish will push , but url == null . The Task was cancel !!videoSource = " + videoSource);
            }
        }

        @Override
        public void onMergeFails(CameraMediaEvent cameraMediaEvent, boolean isVideo) {
            // Merge failures are reported in the same way as a failed search.
            triggerGenSODEventResp(cameraMediaEvent, isVideo, RtmpState.getCodeStatus(true, SOD_STREAM_MAJOR_EVENT, "6"));
        }
    };

    /**
     * Synchronized so concurrent callers share one instance; if construction throws, the error is
     * logged and null is returned.
     */
    public static synchronized StreamPushTask getInstance() {
        try {
            if(INSTANCE == null) {
                INSTANCE = new StreamPushTask();
            }
        } catch (Throwable e) {
            LoggerUtil.e("010D", TAG, "StreamPushTask.getInstance Error StackTrace = "
                    + LoggerUtil.getStackTraceString(e));

        }
        return INSTANCE;
    }

    private StreamPushTask() {
    }

    /**
     * Must run before requests arrive so the listeners below are in place; each call adds another
     * set of listeners.
     */
    public void init() {
        rtmpVDOBusiness = RtmpVDOBusiness.getInstance(Utils.getApp());
        UpdateManager.UpdateNotify.getInstance().addListener(new UpdateManager.UpdateNotify.UpdateStatusListener() {

            @Override
            public void onStartUpdate(int updateType) {

            }

            @Override
            public void onDownloadSuccess(int time, int updateType) {

            }

            @Override
            public void onDownloadFailed(int time, int updateType) {

            }

            @Override
            public boolean onUpdateSuccessful(String path, int updateType) {
                return true;
            }

            @Override
            public void onUpdateFailed(int updateType) {

            }

            @Override
            public void onStartDownload(int updateType) {

            }

            @Override
            public void mcuRefuseUpdate(int reason) {

            }

            @Override
            public void onIllegalFirmware(int updateType) {

            }

            // When an update is confirmed, every preview and push is stopped; the other update
            // callbacks do nothing.
            @Override
            public void confirmUpdate(int updateType) {
                Log.d(TAG,"confirmUpdate - stopAllPreview");
                RtmpConnectManager.getInstance().stopAllPreview();
            }

            @Override
            public void onWrongFirmwareVerCode(int appVersionCode, int createByVersionCode, int updateType) {

            }

            @Override
            public void refuseUpdateByBatteryLow(int type) {

            }
        });

        // Stops all previews when the sleep notifier fires.
        SleepManager.SleepNotify.getInstance().addListener( () -> {
            RtmpConnectManager.getInstance().stopAllPreview();
        });
        // Connects the event-video builder to mGenEventVideoListener, which finishes the
        // major-event flow.
        GenEventVideoTask.getInstance(Utils.getApp()).addGenEventVideoListener(mGenEventVideoListener);
        // On a save-state event, stops all previews and then waits one second on the notifying
        // thread before returning.
        SaveStateManager.getInstance().addListener( e -> {
            RtmpConnectManager.getInstance().stopAllPreview();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }, 200, false);
    }

    @Override
    protected void execute() {
    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    @Override
    protected void refreshParameter() {
    }

    @Override
    public void stop() {
    }


    /**
     * Stream types as carried in SODStreamEvent.streamType and RtmpState.streamType: live camera,
     * single recorded file, major event, and a set of files merged by time range.
     */
    private static final String SOD_STREAM_CAMERA = "0";
    private static final String SOD_STREAM_FILE = "1";
    private static final String SOD_STREAM_MAJOR_EVENT = "2";
    private static final String SOD_STREAM_MERGE_FILE = "3";

    /**
     * Returns at once; the request is handled on a pool thread.
     */
    public void executeByThread(final SODStreamEvent sodStreamEvent) {
        mFixedThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                execute(sodStreamEvent);
            }
        });
    }

    /**
     * Reached only from executeByThread, after onEventHandler has done its checks. The event's
     * rtmpURL is rewritten in place.
     */
    private void execute(final SODStreamEvent sodStreamEvent) {
        if (sodStreamEvent.rtmpURL.toLowerCase().startsWith("rtmps://")) {
            if (sodStreamEvent.rtmpURL.startsWith("RTMPS://")) {
                sodStreamEvent.rtmpURL = sodStreamEvent.rtmpURL.replaceFirst("RTMPS://", "rtmps://");
            }
        } else if (!sodStreamEvent.rtmpURL.toLowerCase().startsWith("rtmp://")) {
            sodStreamEvent.rtmpURL = "rtmp://" + sodStreamEvent.rtmpURL;
        } else if (sodStreamEvent.rtmpURL.startsWith("RTMP://")) {
            sodStreamEvent.rtmpURL = sodStreamEvent.rtmpURL.replaceFirst("RTMP://", "rtmp://");
        }

        final String url = sodStreamEvent.rtmpURL + "/" + sodStreamEvent.streamID;
        // Only "1" starts a push; any other value, null included, is treated as stop.
        final boolean isStart = "1".equals(sodStreamEvent.pushingMode);
        final String audioPlay = sodStreamEvent.pushingAudio;
        final String pushingTimeoutStr = sodStreamEvent.pushingTimeout;
        final String frameNumber = sodStreamEvent.frameNumber;
        // Each & becomes [!and!] before the URL goes into the IPC calls; performPushFile reverses
        // this before asking RtmpConnectManager for the file that is playing.
        final String urlEscape = url.replace("&", "[!and!]");
        if(SOD_STREAM_CAMERA.equals(sodStreamEvent.streamType)) {
            final String cameraId = sodStreamEvent.videoSource;
            // For live streams videoSource holds the camera id. A failed IPC call restarts the
            // device server service through restartWebServer.
            IPCSocketUtils.updateRTMPState(urlEscape, cameraId, isStart, audioPlay, pushingTimeoutStr, sodStreamEvent.serialNumber, new HttpUtils.StringCallback() {
                @Override
                public void onSuccess(String response) {
                    LoggerUtil.d("0307", TAG, "Real Time Steaming push8 - success: url = " + url + ", cameraId = " + cameraId + ", isStart = " + isStart);
                }

                @Override
                public void onFaileure(int code, Exception e) {
                    LoggerUtil.e("0307", TAG, "Real Time Steaming push - failure: url = " + url + ", cameraId = " + cameraId + ", isStart = " + isStart + ", exception = " + LoggerUtil.getStackTraceString(e));
                    restartWebServer(isStart, sodStreamEvent.streamType, sodStreamEvent.videoSource, sodStreamEvent.serialNumber);
                }
            });
        }else if(SOD_STREAM_FILE.equals(sodStreamEvent.streamType)) {
            // Single-file pushes send INVALID_CAMERA_ID; performPushFile resolves the file from
            // videoSource.
            performPushFile(INVALID_CAMERA_ID, isStart, sodStreamEvent.streamType, sodStreamEvent.videoSource, sodStreamEvent.startTime, sodStreamEvent.endTime, urlEscape, FILE_PUSHING_AUDIO, frameNumber, sodStreamEvent.serialNumber);
        }else if(SOD_STREAM_MAJOR_EVENT.equals(sodStreamEvent.streamType)) {
            if(isStart) {
                int cameraId;
                try {
                    // A non-numeric camera id is answered with sub-code A, and nothing is
                    // registered.
                    cameraId = Integer.parseInt(sodStreamEvent.videoSource);
                } catch (Exception e) {
                    triggerResp(RtmpState.getCodeStatus(isStart, sodStreamEvent.streamType, "A"), sodStreamEvent.videoSource, sodStreamEvent.serialNumber);
                    return;
                }

                // Stored in a field so restartWebServer can undo the registration if the IPC call
                // later fails; videoPath holds the requested event time, not a file path.
                mLastTimeRangeRtmpState = new RtmpState();
                mLastTimeRangeRtmpState.rtmpUrl = urlEscape;
                mLastTimeRangeRtmpState.start = isStart;
                mLastTimeRangeRtmpState.cameraId = Integer.parseInt(sodStreamEvent.videoSource);
                mLastTimeRangeRtmpState.videoPath = sodStreamEvent.videoTime;
                mLastTimeRangeRtmpState.streamType = sodStreamEvent.streamType;
                mLastTimeRangeRtmpState.resultCode = RtmpState.getCodeStatus(isStart, sodStreamEvent.streamType, "0");
                mLastTimeRangeRtmpState.serialNumber = sodStreamEvent.serialNumber;
                mLastTimeRangeRtmpState.preEvent = sodStreamEvent.preDuration;
                mLastTimeRangeRtmpState.postEvent = sodStreamEvent.postDuration;
                // Registration can be refused, for example while another time-range push is
                // active; a refusal is answered with sub-code B.
                if (RtmpConnectManager.getInstance().setTimeRangePushRtmpState(mLastTimeRangeRtmpState)) {
                    if(SOD_STREAM_MAJOR_EVENT.equals(sodStreamEvent.streamType)) {
                        // Names the event video still to be built: requested time, "F1", then
                        // camera id + 1, so camera "0" gives suffix 1, the same name onMergeFinish
                        // builds for the video.
                        String videoSource = DateTimeUtil.getYyyyMMdd_HHmmss(DateTimeUtil.parseDate(sodStreamEvent.videoTime).getTime()) + "_"
                                + Integer.toHexString(241).toUpperCase() + "_" + (Integer.valueOf(sodStreamEvent.videoSource) + 1);
                        if(MessageCFG.At.isShowRTOSerialNumber()) {
                            videoSource = videoSource + "_" + sodStreamEvent.serialNumber;
                        }

                        // Sub-code 5 is sent before the event video exists; onRtmpStateHandler
                        // does not count 5 as a failure. The file push itself starts later in
                        // onMergeFinish.
                        triggerResp(RtmpState.getCodeStatus(isStart, sodStreamEvent.streamType, "5"), videoSource,
                                sodStreamEvent.serialNumber);
                        // The RtmpState goes along as the tag object, so triggerGenSODEventResp
                        // can reset this registration if building fails.
                        CameraMediaEvent.postSOD(cameraId, DateTimeUtil.parseDate(sodStreamEvent.videoTime).getTime(),
                                NumberUtils.parseInt(sodStreamEvent.preDuration), NumberUtils.parseInt(sodStreamEvent.postDuration),
                                sodStreamEvent.serialNumber, mLastTimeRangeRtmpState);
                    }
                } else {
                    triggerResp(RtmpState.getCodeStatus(isStart, sodStreamEvent.streamType, "B"), sodStreamEvent.videoSource, sodStreamEvent.serialNumber);
                }
            }else {
                // For a stop, the expected name serves as a fallback; performPushFile first asks
                // which file is playing on this URL.
                String videoSource = DateTimeUtil.getYyyyMMdd_HHmmss(DateTimeUtil.parseDate(sodStreamEvent.videoTime).getTime()) + "_"
                        + Integer.toHexString(241).toUpperCase() + "_" + (Integer.valueOf(sodStreamEvent.videoSource) + 1);
                if(MessageCFG.At.isShowRTOSerialNumber()) {
                    videoSource = videoSource + "_" + sodStreamEvent.serialNumber;
                }
                performPushFile(sodStreamEvent.videoSource, isStart, sodStreamEvent.streamType, videoSource, sodStreamEvent.startTime, sodStreamEvent.endTime, urlEscape, FILE_PUSHING_AUDIO, frameNumber, sodStreamEvent.serialNumber);
            }
        } else if(SOD_STREAM_MERGE_FILE.equals(sodStreamEvent.streamType)) {
            if(isStart) {
                int index;
                index = 1;
                // Camera id, index 1, 0 and the time range are passed to searchIncludeSubSection;
                // no match is answered with sub-code 4.
                List<File> videoFiles = MediaFileNameUtils.searchIncludeSubSection(NumberUtils.parseInt(sodStreamEvent.videoSource), index, 0, sodStreamEvent.startTime, sodStreamEvent.endTime, true);
                if (videoFiles == null || videoFiles.size() < 1) {
                    triggerResp(RtmpState.getCodeStatus(isStart, sodStreamEvent.streamType, "4"), sodStreamEvent.videoSource, sodStreamEvent.serialNumber);
                } else {
                    // Joins the absolute paths with commas and removes the trailing comma, e.g.
                    // /a.mp4 and /b.mp4 become "/a.mp4,/b.mp4".
                    StringBuilder videoPaths = new StringBuilder();
                    for(File file : videoFiles) {
                        videoPaths.append(file.getAbsolutePath());
                        videoPaths.append(",");
                    }
                    videoPaths.deleteCharAt(videoPaths.length() - 1);
                    performPushFile(sodStreamEvent.videoSource, isStart, sodStreamEvent.streamType, videoPaths.toString(), sodStreamEvent.startTime, sodStreamEvent.endTime, urlEscape, FILE_PUSHING_AUDIO, frameNumber, sodStreamEvent.serialNumber);
                }
            } else {
                // A merged-file stop passes videoSource as both camera id and source;
                // performPushFile does no lookup for this type.
                performPushFile(sodStreamEvent.videoSource, isStart, sodStreamEvent.streamType, sodStreamEvent.videoSource, sodStreamEvent.startTime, sodStreamEvent.endTime, urlEscape, FILE_PUSHING_AUDIO, frameNumber, sodStreamEvent.serialNumber);
            }
        }
    }

    /**
     * Shared by single-file, major-event and merged-file pushes. For the first two, videoSource is
     * a name to resolve; for merged files it is the path list or camera id, passed on unchanged.
     */
    private void performPushFile(final String cameraId, final boolean isStart, final String streamType, final String videoSource, String startTime, String endTime,
                                 final String url, final String audioPlay, String frameNumber, final String serialNumber) {
        String videoPath = videoSource;
        // An empty source skips the lookup and is passed on as it stands.
        if((SOD_STREAM_FILE.equals(streamType) || SOD_STREAM_MAJOR_EVENT.equals(streamType)) && !TextUtils.isEmpty(videoSource)) {
            if (!isStart) {
                String urlResume = url.replace("[!and!]", "&");
                // Stopping uses the file currently playing on this URL, so the path does not have
                // to match the name from the request.
                videoPath = RtmpConnectManager.getInstance().getPlayingFilePathFromUrl(urlResume, streamType);
            } else {
                videoPath = MediaFileNameUtils.searchVideoFileByName(videoSource);
            }
            if (TextUtils.isEmpty(videoPath)) {
                if (!isStart && SOD_STREAM_MAJOR_EVENT.equals(streamType)) {
                    // Stopping a major event push without a playing file falls back to the given source.
                    videoPath = videoSource;
                } else {
                    // A missing file is answered with sub-code 4 for a start and 3 for a stop, and
                    // no IPC call is made.
                    triggerResp(RtmpState.getCodeStatus(isStart, streamType, isStart ?
                            "4" : "3"), videoSource, serialNumber);
                    return;
                }
            }
        }
        // Empty times become a single space, so every time value sent over IPC is non-empty.
        if (TextUtils.isEmpty(startTime)) {
            startTime = " ";
        }
        if (TextUtils.isEmpty(endTime)) {
            endTime = " ";
        }
        final String existVideoPath = videoPath;
        // The result arrives in onRtmpStateHandler as an RtmpState event; this callback only logs
        // success and handles failure of the call itself.
        IPCSocketUtils.updateRTMPVDOState(url, cameraId, videoPath, startTime, endTime, isStart, streamType, audioPlay, frameNumber, serialNumber, new HttpUtils.StringCallback() {
            @Override
            public void onSuccess(String response) {
                LoggerUtil.d("0307", TAG, "Record File Steaming push - success: url = " + url + ", videoPath = " + existVideoPath + ", isStart = " + isStart);
            }

            @Override
            public void onFaileure(int code, Exception e) {
                LoggerUtil.d("0307", TAG, "Record File Steaming push - failure: url = " + url + ", videoPath = " + existVideoPath + ", isStart = " + isStart);
                // Merged-file failures pass the camera id, the other types pass the source name.
                restartWebServer(isStart, streamType, SOD_STREAM_MERGE_FILE.equals(streamType) ? cameraId : videoSource, serialNumber);
            }
        });
    }

    /**
     * Run after an IPC call fails: it asks the device server service to start again through an
     * explicit component intent.
     */
    private void restartWebServer(boolean isStart, String streamType, String videoSource, String serialNumber) {
        Intent intent = new Intent("com.ralravex.dashcam.deviceserver.webserver");
        intent.setComponent(new ComponentName(Utils.getApp().getPackageName(), "com.ralravex.dashcam.deviceserver.DeviceServerService"));
        Utils.getApp().startService(intent);
        long mCurrentHttpPostFailureTime = System.currentTimeMillis();
        // Records the failure time only if more than one second has passed since the last recorded
        // one.
        if(mCurrentHttpPostFailureTime - mLastHttpPostFailureTime > 1000) {
            mLastHttpPostFailureTime = mCurrentHttpPostFailureTime;
        }
        // A failed major-event call frees its time-range registration so a later request can
        // register again. The field can belong to a newer request from another pool thread.
        if(SOD_STREAM_MAJOR_EVENT.equals(streamType)) {
            if(mLastTimeRangeRtmpState != null) {
                RtmpConnectManager.getInstance().resetTimeRangePushRtmpState(mLastTimeRangeRtmpState);
            }
        }
    }

    /**
     * ASYNC mode runs this off the posting thread, so the sleeps below block only this call.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventHandler(SODStreamEvent sodStreamEvent) {
        long currentTime = System.currentTimeMillis();
        boolean isStart = "1".equals(sodStreamEvent.pushingMode);
        switch (sodStreamEvent.streamType) {
            case SOD_STREAM_FILE:
            case SOD_STREAM_MAJOR_EVENT:
            case SOD_STREAM_MERGE_FILE:
                // Starting any recorded-file push needs a mounted card; without one a start is
                // answered with sub-code 8, and stops go ahead.
                if(!TFCardStateManager.getInstance().isMounted()) {
                    if("1".equals(sodStreamEvent.pushingMode)) {
                        triggerResp(RtmpState.getCodeStatus(isStart, sodStreamEvent.streamType, "8"), sodStreamEvent.videoSource, sodStreamEvent.serialNumber);
                        return;
                    }
                }
                break;
            case SOD_STREAM_CAMERA:
                // A camera request within one second of the last dispatched one is dropped if
                // SODStreamEvent.equals matches it; any other request waits 500 ms and then
                // continues.
                if (currentTime - mLastEventTime < 1000) {
                    if(sodStreamEvent.equals(mLastSODStreamEvent)) {
                        return;
                    } else {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // Camera "1" needs the back camera detected; if ignition is off or it is not
                // detected yet, detection is powered on and sleep is blocked first.
                if("1".equals(sodStreamEvent.videoSource)) {
                    if(!IgnitionManager.getInstance().isIgnitionOn() || !RalraVexCameraOperator.isBackDetect()) {
                        InteriorCameraDetectManager.getInstance().powerOnCameraAndDetect();
                        // The block is held only while mPushLockUUID is null, so repeated requests
                        // do not add more blocks; checkStreamPush later decides whether to keep
                        // it.
                        if(mPushLockUUID == null) {
                            LoggerUtil.d("0307", TAG, "isIgnitionOff back camera - blockSleep - true");
                            mPushLockUUID = WaitOtherCompleteTask.getInstance().blockSleep(TAG, MAX_BLOCK_TIME_OUT);
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                    }
                    boolean isBackDetect = RalraVexCameraOperator.isBackDetect();
                    // Polls up to five more times, one second apart, so detection can take about
                    // six seconds in all.
                    short count = 5;
                    while(!isBackDetect && count > 0) {
                        count--;
                        Log.d(TAG, "RTO-SOD REAL_TIME waiting backDetect "+count);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                        isBackDetect = RalraVexCameraOperator.isBackDetect();
                    }
                    Log.d(TAG, "RTO-SOD REAL_TIME backDetect = "+isBackDetect);
                    // If detection never succeeds, a start is answered with sub-code C and
                    // dropped; a stop is answered with sub-code 7 and still dispatched.
                    if(!isBackDetect) {
                        LoggerUtil.e("0307", TAG, " RTO-SOD REAL_TIME, isBackDetect = false, will return !!");
                        if("1".equals(sodStreamEvent.pushingMode)) {
                            triggerResp(RtmpState.getCodeStatus(true, sodStreamEvent.streamType, "C"), sodStreamEvent.videoSource, sodStreamEvent.serialNumber);
                            return;
                        } else {
                            triggerResp(RtmpState.getCodeStatus(false, sodStreamEvent.streamType, "7"), sodStreamEvent.videoSource, sodStreamEvent.serialNumber);
                        }
                    }
                }
                break;
        }
        // Only requests that reach this point update the repeat check, so dropped ones don't
        // extend the one-second window.
        executeByThread(sodStreamEvent);
        mLastEventTime = currentTime;
        mLastSODStreamEvent = sodStreamEvent;
        Log.d(TAG, "onEventHandler(SODStreamEvent = " + sodStreamEvent);
    }

    /**
     * Called on a background event-bus thread for each push state update, including those from the
     * device server after the IPC calls.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onRtmpStateHandler(RtmpState rtmpState) {
        LoggerUtil.d("0307", TAG, "onRtmpStateHandler - rtmpState = " + rtmpState);
        // Updates with neither a camera id nor a path have nothing to report and are ignored.
        if(rtmpState.cameraId == -1 && TextUtils.isEmpty(rtmpState.videoPath)) {
            return;
        }
        String videoPath = "";
        switch (rtmpState.streamType) {
            case SOD_STREAM_CAMERA:
            case SOD_STREAM_MERGE_FILE:
                // Live and merged-file results are reported under the camera id.
                videoPath = String.valueOf(rtmpState.cameraId);
                break;
            case SOD_STREAM_FILE:
            case SOD_STREAM_MAJOR_EVENT:
                // File results use the short file name; if none can be derived, the raw path is
                // used and the serial number may be appended.
                videoPath = MediaFileNameUtils.getShortFileNameByPath(rtmpState.videoPath);
                if(TextUtils.isEmpty(videoPath)) {
                    videoPath = rtmpState.videoPath;
                    if(MessageCFG.At.isShowRTOSerialNumber()) {
                        videoPath = videoPath + "_" + rtmpState.serialNumber;
                    }
                }
                if(SOD_STREAM_MAJOR_EVENT.equals(rtmpState.streamType)) {
                    boolean isPushFailure = false;
                    // A three-character code counts as a failure when its first character is 2 or
                    // its last is neither 0 nor 5, e.g. "106" fails while "105" and "100" do not
                    // (illustrative codes).
                    if(!TextUtils.isEmpty(rtmpState.resultCode) && rtmpState.resultCode.length() == 3){
                        String main = String.valueOf(rtmpState.resultCode.charAt(0));
                        String sub = String.valueOf(rtmpState.resultCode.charAt(2));
                        if("2".equals(main) || (!"0".equals(sub) && !"5".equals(sub))) {
                            isPushFailure = true;
                        }
                    }
                    // A time-range file is deleted when its push stops or fails and its state
                    // allows deletion, so generated event videos don't remain on the card.
                    if(!rtmpState.start || isPushFailure) {
                        if(rtmpState.isTimeRangeFileDelete() && FileUtils.isFileExists(rtmpState.videoPath)) {
                            FileUtils.delete(rtmpState.videoPath);
                        }
                    }
                }
                break;
        }
        triggerResp(rtmpState.resultCode, videoPath, rtmpState.serialNumber);
        // Each state change rechecks whether the sleep block is still needed.
        checkStreamPush();
    }

    /**
     * Expects exactly three arguments, the result code, the source name and the serial number;
     * with any other count nothing is sent. A null serial is sent as an empty string.
     */
    @Override
    protected void triggerResp(Object... objs) {
        Log.d(TAG, "---triggerResp--- codeStatus = " + objs[0].toString() + " objs.length = " + objs.length);
        if(objs != null && objs.length == 3) {
            String serialNumber = "";
            if(objs[2] != null) {
                serialNumber = objs[2].toString();
            }
            LoggerUtil.d("0307", TAG, "---triggerResp--- codeStatus = " + objs[0].toString() + " objs.length = " + objs.length + ", serialNumber = " + serialNumber);
            // For a three-character code whose middle character is 1, the serial number is
            // appended to the source name when that option is on.
            if(objs[0] != null && objs[0].toString().length() == 3 && "1".equals(String.valueOf(objs[0].toString().charAt(1)))) {
                if(MessageCFG.At.isShowRTOSerialNumber()) {
                    objs[1] = objs[1] + "_" + serialNumber;
                }
            }
            // Sends the report through the protocol layer.
            ProtocolControl.INSTANCE.REPORT.sendSOD(objs[0].toString(), objs[1].toString(), serialNumber);
        }
    }

    /**
     * True while RtmpConnectManager reports any RTMP push, live or file.
     */
    public boolean isStreamPushing() {
        return RtmpConnectManager.getInstance().isRTMPPlaying();
    }

    public boolean isRealtimeStreamPushing() {
        return RtmpConnectManager.getInstance().isRealTimePlaying();
    }

    /**
     * Any pending release is cancelled first, so a push that begins again within the five seconds
     * keeps the block it already holds.
     */
    private void checkStreamPush() {
        if(mHandler == null) {
            initHandler();
        }
        mHandler.removeMessages(HANDLE_MSG_RELEASE_LOCK);
        if(isStreamPushing()) {
            LoggerUtil.d("0307", TAG, "checkStreamPush - true");
            if(mPushLockUUID == null) {
                LoggerUtil.d("0307", TAG, "checkStreamPush - true blockSleep");
                mPushLockUUID = WaitOtherCompleteTask.getInstance().blockSleep(TAG, MAX_BLOCK_TIME_OUT);
            }
        } else {
            LoggerUtil.d("0307", TAG, "checkStreamPush - false");
            // When pushing has stopped, the block is released five seconds later on the handler
            // thread, not at once.
            mHandler.sendEmptyMessageDelayed(HANDLE_MSG_RELEASE_LOCK, 5000);
        }
    }

    /**
     * Starts a dedicated looper thread; if setup throws, the error is logged and mHandler stays
     * null.
     */
    private void initHandler() {
        try {
            HandlerThread handlerThread = new HandlerThread("StreamPushTask_handler");
            handlerThread.start();
            Looper looper = handlerThread.getLooper();
            mHandler = new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case HANDLE_MSG_RELEASE_LOCK:
                            // Releases the block only if one is held, then clears the token so a
                            // later push can take a new one.
                            if (mPushLockUUID != null) {
                                WaitOtherCompleteTask.getInstance().notBlockSleep(mPushLockUUID);
                                mPushLockUUID = null;
                                // With ignition off, NormalRecorderTask is asked to check its
                                // recording status once the push has finished.
                                if (!IgnitionManager.getInstance().isIgnitionOn()) {
                                    NormalRecorderTask.getInstance().checkRecordStatusAfterStreamPush();
                                }
                            }
                            break;
                    }
                }
            };
        } catch (Throwable e) {
            LoggerUtil.e("010D", TAG, "StreamPushTask.initHandler Error StackTrace = "
                    + LoggerUtil.getStackTraceString(e));

        }
    }

    /**
     * Used for failures while building event videos; events of any type other than 241 are
     * ignored.
     */
    private void triggerGenSODEventResp(CameraMediaEvent cameraMediaEvent, boolean isVideo, String codeStatus) {
        if(cameraMediaEvent.mEventType == 241) {
            String hexTypeAtFile = Integer.toHexString(cameraMediaEvent.mEventType).toUpperCase();
            // Builds the same name as onMergeFinish, so the failure report matches the name sent
            // with sub-code 5.
            String videoSource = DateTimeUtil.getYyyyMMdd_HHmmss(cameraMediaEvent.mEventTime) + "_"+ hexTypeAtFile + "_" + (isVideo ? "1" : "2");
            if(MessageCFG.At.isShowRTOSerialNumber()) {
                videoSource = videoSource + "_" + cameraMediaEvent.mSerialNumber;
            }
            triggerResp(codeStatus, videoSource, cameraMediaEvent.mSerialNumber);
            // The tag holds the RtmpState registered in execute; resetting it frees the time-range
            // slot after a failure.
            if(cameraMediaEvent.mTagObject != null && cameraMediaEvent.mTagObject instanceof RtmpState) {
                RtmpState rtmpState = (RtmpState) cameraMediaEvent.mTagObject;
                RtmpConnectManager.getInstance().resetTimeRangePushRtmpState(rtmpState);
            }
        }
    }
}
