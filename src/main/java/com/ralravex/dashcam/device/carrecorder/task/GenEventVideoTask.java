/*
 * Turns camera events into event video clips cut from the camera's normal recording segments, then
 * hands each clip to listeners, to upload and to the protected store. addVideoEvent decides when
 * an event may be processed, either at once or after a timer so its recording segment is complete,
 * and puts it on mVideoEventData. execute then drains that queue on a single worker thread through
 * handleVideoEvent and handleVideo. handleVideo finds matching segment files in hour folders,
 * trims or joins them through DefaultVideoFileHandle, and reports progress through
 * GenEventVideoListener. The volatile mIsHandlingVideo flag is shared between callers and the
 * worker so that only one drain loop runs at a time.
 */
package com.ralravex.dashcam.device.carrecorder.task;

import android.content.Context;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.IntDef;
import androidx.core.util.Supplier;

import com.ralravex.camera.utils.AudioCacheManager;
import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.TimeUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.carrecorder.camera.ICameraOperator;
import com.ralravex.dashcam.device.carrecorder.camera.RalraVexCameraOperator;
import com.ralravex.dashcam.device.carrecorder.utils.video.DefaultVideoFileHandle;
import com.ralravex.dashcam.device.common.data.TFCardStateManager;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.data.DatabaseUtil;
import com.ralravex.dashcam.device.executetask.data.SyncMessageAnnotation;
import com.ralravex.dashcam.device.executetask.data.bean.UploadBean;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;
import com.ralravex.dashcam.device.executetask.task.UploadFileTask;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTask;
import com.ralravex.dashcam.device.executetask.trackair.task.CachePSGHandleTask;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.MediaFileNameUtils;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.ScreenOnOffManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSHistoryDataManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenEventVideoTask extends BaseTask {

    private static final String TAG = "GenEventVideoTask";
    /**
     * Lazily created singleton; the Context passed on the first getInstance call is the one kept
     * for the life of the process.
     */
    private static GenEventVideoTask sInstance;
    /**
     * Return codes of handleVideoForCut: success, -1 for failure, and RETURN_CODE_CANCEL when the
     * computed cut has zero length.
     */
    private static final int RETURN_CODE_SUCCESS = 1;
    private static final int RETURN_CODE_CANCEL = 255;

    /**
     * Two-digit upper-case hex event types, compared by isNeedAddToProtected with the type field
     * of an output file name; event type 15 is written as "0F" by handleVideo and so matches the
     * parking entry.
     */
    private static final String PROTECTED_EVENT_TYPE_CRASH = "04";
    private static final String PROTECTED_EVENT_TYPE_BTN_CLICK_SHORT_VIDEO = "09";
    private static final String PROTECTED_EVENT_TYPE_BTN_LONG_PRESSING_SOS = "0A";
    private static final String PROTECTED_EVENT_TYPE_PARKING_SAFEGUARD = "0F";

    private static final String[] PROTECTED_EVENT_TYPES = new String[]{PROTECTED_EVENT_TYPE_CRASH, PROTECTED_EVENT_TYPE_BTN_CLICK_SHORT_VIDEO, PROTECTED_EVENT_TYPE_BTN_LONG_PRESSING_SOS, PROTECTED_EVENT_TYPE_PARKING_SAFEGUARD};

    /**
     * Unbounded queue filled by addVideoEvent, often from timer callbacks, and drained only on the
     * single executor thread.
     */
    private final LinkedBlockingQueue<CameraMediaEvent> mVideoEventData = new LinkedBlockingQueue<>();
    /**
     * Set while handleVideoEvent is draining the queue; execute reads it to avoid submitting a
     * second drain while one is running.
     */
    private volatile boolean mIsHandlingVideo = false;
    /**
     * Match normal recording segments of type 00 for camera 1 (front) and camera 2 (back); the
     * matched date-time prefix is parsed to get a segment's start time.
     */
    private final Pattern mFrontNormalVideoPattern = Pattern.compile("\\d{8}_\\d{6}_00_1.mp4");
    private final Pattern mBackNormalVideoPattern = Pattern.compile("\\d{8}_\\d{6}_00_2.mp4");

    private static final int RETRY = 5;
    private ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();
    private ICameraOperator mCameraOperator;

    private final Context mContext;

    /**
     * Iterated on the worker thread each time a clip is found, produced or fails.
     */
    public List<GenEventVideoListener> mGenEventVideoListenerList = new ArrayList<>();

    private GenEventVideoTask(Context context) {
        mContext = context;
        mCameraOperator = RalraVexCameraOperator.getInstance(context);
        // A TF card unmount stops the worker executor; the next execute call builds a new one.
        TFCardStateManager.getInstance().addListener(new TFCardStateManager.OnTFCardStateListener() {
            @Override
            public void onUnmounted() {
                GenEventVideoTask.this.stop();
            }
        }, 100);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static GenEventVideoTask getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GenEventVideoTask(context);
        }
        return sInstance;
    }

    @Override
    protected void refreshParameter() {

    }

    @Override
    protected void triggerResp(Object... datas) {

    }

    @Override
    protected void execute() {

        // stop() shuts the executor down, so it is recreated here before a new task is submitted.
        if (mSingleThreadExecutor.isShutdown()) {
            mSingleThreadExecutor = Executors.newSingleThreadExecutor();
        }
        // Checked both before submitting and again inside the task, since the flag may change
        // while the task waits behind a running drain on the single thread.
        if (!mIsHandlingVideo) {
            mSingleThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!mIsHandlingVideo) {
                        // The drain runs at the lowest thread priority because cutting and joining
                        // video is long, heavy background work.
                        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
                        handleVideoEvent();
                    }
                }
            });
        }

    }

    @Override
    public void stop() {
        // Clearing the flag does not interrupt a drain already running; shutdown() also lets
        // already-submitted tasks finish.
        mIsHandlingVideo = false;
        if (mSingleThreadExecutor != null && !mSingleThreadExecutor.isShutdown()) {
            mSingleThreadExecutor.shutdown();
        }
    }

    /**
     * Logs every call, so frequent polling will fill the log.
     */
    public boolean isHandlingVideo() {
        LoggerUtil.f("0306", TAG, "isHandlingVideo = " + mIsHandlingVideo);
        return mIsHandlingVideo;
    }

    /**
     * True only when a cache supplier is set and it returns a positive value; a null supplier, a
     * null value or a value of zero or less gives false.
     */
    private boolean isEnableCacheAudio() {
        Supplier<Integer> audioSourceSupplier = AudioCacheManager.getCacheSupplier();
        if (audioSourceSupplier != null) {
            Integer audioSource = audioSourceSupplier.get();
            if (audioSource == null || audioSource <= 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Decides when an event may be queued: some types at once, others after a fixed 80 s wait, and
     * others once the recording segment that holds the event's end should be closed. Synchronized
     * so that concurrent callers see a consistent camera operator and timing values.
     */
    public synchronized void addVideoEvent(final CameraMediaEvent eventData) {
        if (eventData.isTakeAudioFromCache()) {
            if (AudioCacheManager.isInstantiated() || isEnableCacheAudio()) {
                // For cached audio, the system-clock mark is moved back to the clip start, e.g. a
                // pre-duration of 10 s moves it 10 000 ms earlier. AudioCacheManager is given this
                // minimum time with a count of 2 when the back camera is enabled and 1 otherwise.
                long eventTime = eventData.mEventSystemClock - eventData.getEventPreDuration() * 1000L;
                eventData.mEventSystemClock = eventTime;
                AudioCacheManager.getInstance().addMinTime(eventData.mEventSystemClock, RalraVexCameraOperator.getInstance(Utils.getApp()).isBackCamEnable() ? 2 : 1);
            }
        }
        if (mCameraOperator == null) {
            mCameraOperator = RalraVexCameraOperator.getInstance(mContext);
        }
        // Wall-clock end of the clip, e.g. an event time of T with a post-duration of 20 s gives T
        // + 20 000 ms.
        final long eventEndTime = eventData.mEventTime + TimeUnit.SECONDS.toMillis(eventData.getEventPostDuration());
        // A segment counts as closed only if it ended at least 2 s before the current front
        // segment started; with the interior camera on and a back camera detected, the earlier of
        // the two current start times is used.
        long lastMinRecordFileEndTime = mCameraOperator.getCurrentFrontFileStartTime() - 2000L;
        if (ProtocolControl.get(IProtocolConfig.REC.class).getInteriorCameraOn() == 1 && RalraVexCameraOperator.isBackDetect()) {
            lastMinRecordFileEndTime = Math.min(mCameraOperator.getCurrentFrontFileStartTime(), mCameraOperator.getCurrentBackFileStartTime()) - 2000L;
        }

        // Types 240 and 241 are queued at once, without waiting for a segment to close.
        if (eventData.mEventType == 240 || eventData.mEventType == 241) {
            mVideoEventData.offer(eventData);
            execute();
        } else if (!IgnitionManager.getInstance().isIgnitionOn() && eventData.mEventType > 0) {
            if (eventData.mEventType == 15) {
                NormalRecorderTask.getInstance().forCrashWakeupRecord();
            } else if (eventData.mEventType == 3 ||
                    eventData.mEventType == 9 ||
                    eventData.mEventType == 10) {
                ScreenOnOffManager.getInstance().tryScreenOn();
                NormalRecorderTask.getInstance().forPowerDisconnectedOrIGFRecord();
            }
            RxUtil.timer(80L, TimeUnit.SECONDS, aLong -> {
                mVideoEventData.offer(eventData);
                execute();
            });

        } else if (eventData.mEventType == 1 || IgnitionManager.getInstance().getDurationOfIgnitionOn() < 80L
                || SystemClock.elapsedRealtime() / 1000L < 80L) {
            RxUtil.timer(80L, TimeUnit.SECONDS, aLong -> {
                mVideoEventData.offer(eventData);
                execute();
            });
        } else {// has ACC first, at least 80 seconds
            // The event's end falls inside a segment that has already been closed, so its files
            // can be cut right away.
            if (eventEndTime < lastMinRecordFileEndTime) {
                LoggerUtil.f("0306", TAG, "---addVideoEvent--- genEventVideo "
                        + " eventData = " + eventData);
                mVideoEventData.offer(eventData);
                execute();
            } else {
                // Waits until the current segment, taken as 60 s long, has ended, plus 2 s. For
                // example, if the current segment started at S, then lastMinRecordFileEndTime is S
                // - 2000 and an event ending at S + 15000 gives 60000 + 17000 + 2000 = 79000 ms.
                long delayTime = TimeUnit.SECONDS.toMillis(60L) - (lastMinRecordFileEndTime - eventEndTime) + 2000L;
                LoggerUtil.f("0306", TAG, "---addVideoEvent--- delay wait for genEventVideo "
                        + " delayTime(ms) = " + delayTime
                        + ", eventData = " + eventData
                        + ", CurrentFrontFileStartTime = " + DateTimeUtil.getYyyyMMddHHmmss(mCameraOperator.getCurrentFrontFileStartTime())
                        + ", CurrentBackFileStartTime = " + DateTimeUtil.getYyyyMMddHHmmss(mCameraOperator.getCurrentBackFileStartTime())
                        + ", lastMinRecordFileEndTime = " + lastMinRecordFileEndTime
                        + ", eventEndTime = " + eventEndTime);
                RxUtil.timer(delayTime, TimeUnit.MILLISECONDS, aLong -> {
                    mVideoEventData.offer(eventData);
                    execute();
                });
            }
        }
    }

    /**
     * Drains the queue one event at a time, making a front clip, a back clip or both for each.
     * Events with isNeedTakeVideo false are skipped.
     */
    private void handleVideoEvent() {
        mIsHandlingVideo = true;
        CameraMediaEvent eventData = mVideoEventData.poll();
        while (eventData != null) {
            if (eventData.isNeedTakeVideo()) {
                // A type-15 event is dropped unless CachePSGHandleTask keeps it; its audio-cache
                // minimum time is released so the cache no longer holds that audio for it.
                if (eventData.mEventType == 15 && !CachePSGHandleTask.getInstance().isKeepPSG()) {
                    if (AudioCacheManager.isInstantiated()) {
                        AudioCacheManager.getInstance().removeMinTime(eventData.mEventSystemClock);
                    }
                    eventData = mVideoEventData.poll();
                    continue;
                }
                // For ordinary types the front clip is always made, and the back clip is made only
                // when the interior camera is configured on.
                if (eventData.mEventType != 240 && eventData.mEventType != 241) {
                    handleVideo(eventData, true);
                    if (ProtocolControl.get(IProtocolConfig.REC.class).getInteriorCameraOn() == 1) {
                        handleVideo(eventData, false);
                    }
                } else {
                    // For types 240 and 241, mCameraID chooses the clip: 0 gives front only, 1
                    // gives back only, and 2 gives both.
                    if (eventData.mCameraID == 0 || eventData.mCameraID == 2) {
                        handleVideo(eventData, true);
                    }
                    if (eventData.mCameraID == 1 || eventData.mCameraID == 2) {
                        handleVideo(eventData, false);
                    }
                }
            }
            if (mVideoEventData.size() < 1) {
                break;
            } else {
                eventData = mVideoEventData.poll();
            }
        }
        // An event can be offered after the last poll but before the flag is cleared; that execute
        // call is then skipped, so the queue is checked again here and a new drain is started.
        mIsHandlingVideo = false;
        if (!mVideoEventData.isEmpty()) {
            execute();
        }
    }

    /**
     * Lists the segments of one camera in one folder that may overlap the clip, then may drop the
     * first listed file. The window is widened by 60 s at the start so that the segment holding
     * the clip start, which begins up to one segment length earlier, is included. For example, an
     * event at T with pre 10 s and post 20 s gives start times in (T - 70 s, T + 20 s].
     */
    private List<File> searchFile(String dir, long eventTime, long preRecDur, long postRecDur, boolean isFrontCam) {
        long start_dur = eventTime - preRecDur - TimeUnit.SECONDS.toMillis(60L);
        long end_dur = eventTime + postRecDur;

        LoggerUtil.f("0306", TAG, "searchFile match pattern " + MediaFileNameUtils.DATE_FORMAT().format(eventTime) +
                " \nstart_dur=" + MediaFileNameUtils.DATE_FORMAT().format(start_dur) + " \nend_dur=" + MediaFileNameUtils.DATE_FORMAT().format(end_dur) +
                " \nsearch path=" + dir + ", isFrontCam = " + isFrontCam);
        List<File> files = searchFileByTimeSection(dir, start_dur, end_dur, isFrontCam);
        if(null != files && files.size() > 1){
            File firstFile = files.get(0);
            int firstFileDuration = MediaFileNameUtils.getVideoDuration(firstFile.getAbsolutePath());
            // A first segment shorter than 58 s is treated as unusable and dropped; this check
            // runs only when at least two files are found.
            if(firstFileDuration < 58*1000){
                LoggerUtil.f("0306", TAG, "searchFile firstFile = " + firstFile.getAbsolutePath()+" , duration = "+firstFileDuration+",  will ignore it !");
                files.remove(firstFile);
            }else{
                Date firstFile_start_date = MediaFileNameUtils.getDateByFileName(files.get(0));
                Date firstFileNext_start_date = MediaFileNameUtils.getDateByFileName(files.get(1));
                if(null != firstFile_start_date && null != firstFileNext_start_date){
                    // A gap of more than 61 s between the first two start times means the segments
                    // are not back to back, so the first one is dropped.
                    if (Math.abs(firstFile_start_date.getTime() - firstFileNext_start_date.getTime()) > (61 * 1000)){
                        LoggerUtil.f("0306", TAG, "searchFile firstFile = " + firstFile.getAbsolutePath()
                                +" , secondFile = "+files.get(1).getAbsolutePath()
                                +", two files are discontinuous,  will ignore 'first file' !");
                        files.remove(firstFile);
                    }
                }
            }
        }
        return files;
    }

    /**
     * Accepts a file when it is not a "_link" entry and the normal-segment pattern for the chosen
     * camera finds a date-time in its name. If that date-time cannot be parsed, the error is
     * logged and the file is rejected.
     */
    private List<File> searchFileByTimeSection(String dir, final long start_dur, final long end_dur, final boolean isFrontCam) {
        return FileUtils.listFilesInDirWithFilter(dir, file -> {
            boolean found = false;
            if (file != null && !file.getAbsolutePath().endsWith("_link")) {
                Matcher matcher = (isFrontCam ? mFrontNormalVideoPattern : mBackNormalVideoPattern).matcher(file.getName());
                if (matcher.find()) {
                    String matchedName = matcher.group();
                    try {
                        long time = Objects.requireNonNull(MediaFileNameUtils.DATE_FORMAT().parse(matchedName)).getTime();
                        // keep files whose start time lies in (start_dur, end_dur]
                        if (time > start_dur && time <= end_dur) {
                            found = true;
                        }
                    } catch (ParseException e) {
                        LoggerUtil.e("0306", TAG, "searchFile fail " + Log.getStackTraceString(e));
                    }
                }
            }
            return found;
        });
    }

    private void checkAddToProtected(String videoPath) {
        if (isNeedAddToProtected(videoPath)) {
            addToProtected(videoPath);
        }
    }

    /**
     * Splits the whole path on underscores and checks the third field against the protected types.
     * For a path like ".../<date>_<time>_0F_1.mp4", that field is "0F" as long as no folder name
     * before it contains an underscore.
     */
    private boolean isNeedAddToProtected(String videoPath) {
        if (!TextUtils.isEmpty(videoPath)) {
            String[] videoInfo = videoPath.split("_");
            if (videoInfo.length >= 4) {
                String eventType = videoInfo[2];
                for (String type : PROTECTED_EVENT_TYPES) {
                    if (type.equals(eventType)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Copies the clip into the protected folder, keeping the same date and hour sub-path. The copy
     * is skipped when the path has no "video/" after its first character, or when the
     * continuous-recording percentage setting is "100".
     */
    private void addToProtected(String videoPath) {
        if (!TextUtils.isEmpty(videoPath)) {
            int index = videoPath.indexOf("video/");
            if (index > 0) {
                if (!"100".equals(ProtocolControl.get(IProtocolConfig.SSA.class).getContinouslyPercentStr())) {
                    // relative path starting at the separator after "video"
                    String relativePath = videoPath.substring(index + 5);
                    String protectedPath = FileUtils.getProtectedPath(Utils.getApp()) + relativePath;
                    FileUtils.createOrExistsDir(new File(protectedPath).getParent());
                    FileUtils.copy(videoPath, protectedPath);
                    // keep the protected folder within its configured size
                    if(!RemoveFileProTask.DELETING_PROTECTED_VIDEO){
                        // The space check is started off the calling thread, and not at all while
                        // protected videos are being deleted.
                        RxUtil.runOnIo(o -> {
                            RemoveFileProTask.whetherToDeleteProtectedVideoSpace(FileUtils.getLength(protectedPath));
                        });
                    }
                }
            }
        }
    }

    /**
     * The event type is read back from the file name, not from the event object. Type 15 is never
     * uploaded; other types are uploaded only when CameraMediaEvent allows it.
     */
    private void uploadVideo(String videoPath, CameraMediaEvent cameraMediaEvent) {
        int eventType = MediaFileNameUtils.getEventType(videoPath);
        if (eventType == 15) {
            return;
        }
        if (CameraMediaEvent.isNeedUploadVideoByEventType(eventType)) {
            UploadBean uploadBean = new UploadBean();
            // The upload is stored as a LOCAL record first, then the upload task is run to pick up
            // pending records.
            uploadBean.setUploadState(SyncMessageAnnotation.LOCAL);
            uploadBean.setActionTime(System.currentTimeMillis());
            uploadBean.setFilePath(videoPath);
            uploadBean.setVideo(true);
            uploadBean.setRemotePath(MediaFileNameUtils.getRemoteVideoPath(videoPath));
            uploadBean.setTaskID(uploadBean.getUploadTaskIdByEventType(eventType));
            if(null != cameraMediaEvent && null != cameraMediaEvent.mSerialNumber){
                uploadBean.setSerialNumber(cameraMediaEvent.mSerialNumber);
            }
            DatabaseUtil.UPLOAD_DAO.insertUpload(uploadBean);
            LoggerUtil.f("0306", TAG, "add uploadVideo path = " + videoPath);
            UploadFileTask.getInstance(mContext).runTask();
        }
    }

    /**
     * Makes one camera's clip for the event, writing it under the event's date and hour folder. It
     * reuses a finished clip, or it searches for segments and then trims one, joins two, or falls
     * back to the last segment. Every path ends in a listener callback.
     */
    private void handleVideo(CameraMediaEvent eventData, boolean isFrontCam) {
        long startCurTime = System.currentTimeMillis();
        Date eventDate = new Date(eventData.mEventTime);
        long eventPreDuration = TimeUnit.SECONDS.toMillis(eventData.getEventPreDuration());
        long eventPostDuration = TimeUnit.SECONDS.toMillis(eventData.getEventPostDuration());
        long eventDuration = TimeUnit.SECONDS.toMillis(eventData.getEventDuration());

        String eventDateSpan = TimeUtils.date2String(eventDate, "yyyyMMdd");
        String eventTimeSpan = TimeUtils.date2String(eventDate, "HH");
        String recPathSpan = FileUtils.getVideoPath(mContext) + eventDateSpan + File.separator + eventTimeSpan;
        // The type is written as two upper-case hex digits, e.g. type 10 becomes "0A" and type 15
        // becomes "0F".
        String eventTypeHex = Integer.toHexString(eventData.mEventType).toUpperCase();
        if (eventTypeHex.length() == 1) {
            eventTypeHex = "0" + eventTypeHex;
        }
        // The name is the event date-time, the hex type and _1 for front or _2 for back, with the
        // serial number added when that is enabled and present.
        String prefixFileName = MediaFileNameUtils.DATE_FORMAT().format(eventDate) + "_" + eventTypeHex + (isFrontCam ? "_1" : "_2");
        if(MessageCFG.At.isShowRTOSerialNumber() && !TextUtils.isEmpty(eventData.mSerialNumber)){
            prefixFileName += "_" + eventData.mSerialNumber;
        }
        String outPutPath = recPathSpan + File.separator + prefixFileName + ".mp4";
        // The expected path of a type-15 clip is recorded before it is made, so it is known even
        // if generation fails.
        if (eventData.mEventType == 15) {
            CachePSGHandleTask.getInstance().cachePSGVideoPath(outPutPath, isFrontCam);
        }

        // An existing clip within 2 s of the event duration is reused without re-cutting. This
        // shortcut is taken only when at least one listener is registered; otherwise the clip is
        // made again.
        if (FileUtils.isFileExists(outPutPath) && Math.abs(DefaultVideoFileHandle.getInstance().getMediaDuration(outPutPath) - eventDuration) < 2000) {
            LoggerUtil.f("0306", TAG, "File exists = " + outPutPath);
            if (mGenEventVideoListenerList != null && mGenEventVideoListenerList.size() > 0) {
                for (GenEventVideoListener listener : mGenEventVideoListenerList) {
                    listener.onMergeFinish(eventData, isFrontCam);
                }
                uploadVideo(outPutPath, eventData);
                checkAddToProtected(outPutPath);
                return;
            }
        }
        List<File> videoList = searchFile(recPathSpan, eventData.mEventTime, eventPreDuration, eventPostDuration, isFrontCam);
        // 1 check span is the same line
        // 2 if not equal search the other span
        Date preDate = new Date(eventData.mEventTime - TimeUnit.SECONDS.toMillis(60L));
        String preEventDateSpan = TimeUtils.date2String(preDate, "yyyyMMdd");
        String preEventTimeSpan = TimeUtils.date2String(preDate, "HH");
        // The folder for one minute before the event is searched too when it is a different hour;
        // e.g. an event at xx:00:30 also searches the previous hour's folder.
        String preRecPathSpan = FileUtils.getVideoPath(mContext) + preEventDateSpan + File.separator + preEventTimeSpan;
        if (!TextUtils.equals(preRecPathSpan, recPathSpan)) {
            LoggerUtil.f("0306", TAG, "need search preRecPathSpan = " + preRecPathSpan);
            videoList.addAll(searchFile(preRecPathSpan, eventData.mEventTime, eventPreDuration, eventPostDuration, isFrontCam));
        }

        Date postDate = new Date(eventData.mEventTime + TimeUnit.SECONDS.toMillis(60L));
        String postEventDateSpan = TimeUtils.date2String(postDate, "yyyyMMdd");
        String postEventTimeSpan = TimeUtils.date2String(postDate, "HH");
        // The folder for one minute after the event is searched likewise, when it falls in the
        // next hour.
        String postRecPathSpan = FileUtils.getVideoPath(mContext) + postEventDateSpan + File.separator + postEventTimeSpan;
        if (!TextUtils.equals(postRecPathSpan, recPathSpan)) {
            LoggerUtil.f("0306", TAG, "need search postRecPathSpan = " + postRecPathSpan);
            videoList.addAll(searchFile(postRecPathSpan, eventData.mEventTime, eventPreDuration, eventPostDuration, isFrontCam));
        }

        if (videoList.size() > 0) {
            if (mGenEventVideoListenerList != null && mGenEventVideoListenerList.size() > 0) {
                for (GenEventVideoListener listener : mGenEventVideoListenerList) {
                    listener.onFoundSuccessful(eventData, isFrontCam);
                }
            }

            // Names start with fixed-width date-time digits, so a name sort puts the segments in
            // time order.
            Collections.sort(videoList, (o1, o2) -> (o1.getName().compareTo(o2.getName())));
            LoggerUtil.f("0306", TAG, "search file list size = " + videoList.size() + ", " + videoList.toString());
            LoggerUtil.f("0306", TAG, "outPutPath " + outPutPath);
            // Any old output, such as a clip whose duration did not match, is deleted before
            // writing.
            FileUtils.delete(outPutPath);
            int rc;
            // save gnss history for the output video.
            GNSSHistoryDataManager.INSTANCE.saveGnssInfoByFileName(outPutPath);
            // A single segment is trimmed to the event window.
            if (videoList.size() == 1) {
                Date firstDate = MediaFileNameUtils.getDateByFileName(videoList.get(0));
                long firstDateLong = firstDate != null ? firstDate.getTime() : 0L;
                rc = handleVideoForCut(eventData, videoList.get(0).getAbsolutePath(), outPutPath, firstDateLong, CutType.CUT_MIDDLE_PART);
            }
            else {
                File firstFile = videoList.get(0);
                Date firstDate = MediaFileNameUtils.getDateByFileName(firstFile);
                long firstDateLong = firstDate != null ? firstDate.getTime() : 0L;
                // Only the first two sorted segments are joined. For example, with the first
                // segment starting at 10:00:00, the second at 10:01:00, an event at 10:00:50 and
                // pre/post of 10 s/20 s, the clip runs from 40 s into the first segment to 10 s
                // into the second. Offsets are converted from ms to µs.
                long firstRealCutSeekTo = eventData.mEventTime - eventPreDuration;

                File secondFile = videoList.get(1);
                Date SecondDate = MediaFileNameUtils.getDateByFileName(secondFile);
                long SecondDateLong = SecondDate != null ? SecondDate.getTime() : 0L;
                long SecondRealCutSeekTo = eventData.mEventTime + eventPostDuration;

                boolean result = DefaultVideoFileHandle.getInstance().appendVideoByTime(firstFile.getAbsolutePath(),
                        (firstRealCutSeekTo - firstDateLong) * 1000L, secondFile.getAbsolutePath(), (SecondRealCutSeekTo - SecondDateLong) * 1000L,
                        outPutPath, eventData.getEventDuration()*1000L, eventData.isTakeAudioFromCache(), eventData.mEventSystemClock);
                if (result) {
                    rc = RETURN_CODE_SUCCESS;
                } else {
                    rc = -1;
                }
            }

            if (rc == RETURN_CODE_SUCCESS) {
                LoggerUtil.f("0306", TAG, "handleVideo completed successfully.\n file name : " + outPutPath
                        + "\n file size : " + FileUtils.getFileLength(outPutPath)
                        + " cost time : " + (System.currentTimeMillis() - startCurTime));
                if (mGenEventVideoListenerList != null && mGenEventVideoListenerList.size() > 0) {
                    for (GenEventVideoListener listener : mGenEventVideoListenerList) {
                        listener.onMergeFinish(eventData, isFrontCam);
                    }
                }
            } else {
                // After a failed cut or join, the code falls back to the part of the last segment
                // that lies before the clip's end.
                boolean deleteResult = FileUtils.delete(outPutPath);
                LoggerUtil.f("0306", TAG, String.format(Locale.getDefault(), "handleVideo failed with rc=%d and cut last file. delete file result=%s --1", rc, deleteResult));
                String lastFile = videoList.get(videoList.size() - 1).getAbsolutePath();
                Date lastDate = MediaFileNameUtils.getDateByFileName(lastFile);
                long lastDateLong = lastDate != null ? lastDate.getTime() : 0;

                // CUT_REMAIN_PART cuts from 0 to the clip end. For example, a last segment
                // starting at 10:01:00, an event at 10:00:50 and pre 10 s with a duration of 30 s
                // give an end of -20 s + 30 s = 10 s.
                int rc2 = handleVideoForCut(eventData, lastFile, outPutPath, lastDateLong, CutType.CUT_REMAIN_PART);
                if (rc2 != RETURN_CODE_SUCCESS) {
                    LoggerUtil.f("0306", TAG, String.format(Locale.getDefault(), "handleVideo failed with rc=%d and keep last file.--2", rc2));
                    // fall back to the last file as is
                    FileUtils.delete(outPutPath);
                    FileUtils.copy(lastFile, outPutPath);
                }

                // onMergeFails is sent only when not even the copied last segment exists.
                if (FileUtils.isFileExists(outPutPath)) {
                    if (mGenEventVideoListenerList != null && mGenEventVideoListenerList.size() > 0) {
                        for (GenEventVideoListener listener : mGenEventVideoListenerList) {
                            listener.onMergeFinish(eventData, isFrontCam);
                        }
                    }
                } else if (mGenEventVideoListenerList != null && mGenEventVideoListenerList.size() > 0) {
                    for (GenEventVideoListener listener : mGenEventVideoListenerList) {
                        listener.onMergeFails(eventData, isFrontCam);
                    }
                }
            }

            // Upload and protection run for any clip that now exists, whether from a cut, a join
            // or a fallback copy.
            if (FileUtils.isFileExists(outPutPath)) {
                uploadVideo(outPutPath, eventData);
                checkAddToProtected(outPutPath);
            }
        } else {
            LoggerUtil.f("0306", TAG, "search file list is empty " + videoList.toString() + ", isFrontCam = " + isFrontCam);
            if (mGenEventVideoListenerList != null && mGenEventVideoListenerList.size() > 0) {
                for (GenEventVideoListener listener : mGenEventVideoListenerList) {
                    listener.onFoundFails(eventData, isFrontCam);
                }
            }
        }
    }

    @IntDef({CutType.CUT_FIRST_PART, CutType.CUT_MIDDLE_PART, CutType.CUT_LAST_PART, CutType.CUT_REMAIN_PART})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CutType {
        int CUT_FIRST_PART = 0;
        int CUT_MIDDLE_PART = 1;
        int CUT_LAST_PART = 2;
        int CUT_REMAIN_PART = 3;
    }

    /**
     * Trims sourcePath into destPath using offsets measured from sourceVideoStartDate. The offsets
     * start at the clip start (event time - pre) and run for the event duration, then are adjusted
     * by cutPart. It returns the success code, RETURN_CODE_CANCEL or -1.
     */
    private int handleVideoForCut(CameraMediaEvent eventData, String sourcePath, String destPath, long sourceVideoStartDate, int cutPart) {
        long preDuration = TimeUnit.SECONDS.toMillis(eventData.getEventPreDuration());
        long postDur = TimeUnit.SECONDS.toMillis(eventData.getEventPostDuration());
        long eventDur = TimeUnit.SECONDS.toMillis(eventData.getEventDuration());
        long thisMediaDuration = DefaultVideoFileHandle.getInstance().getMediaDuration(sourcePath);
        LoggerUtil.f("0306", TAG, "cutVideo input "
                + sourcePath + ", duration = " + thisMediaDuration
                + ", eventDuration = " + eventDur
                + ", eventPreDuration = " + preDuration
                + ", eventPostDuration = " + postDur);
        int returnCode;
        // For example, a segment starting at 10:00:00 with an event at 10:00:30, pre 10 s and a
        // duration of 30 s gives an offset of 20 s and an end of 50 s.
        long seekTo = eventData.mEventTime - preDuration - sourceVideoStartDate;
        long seekToEnd = seekTo + eventDur;

        switch (cutPart) {
            case CutType.CUT_FIRST_PART:
                // Keeps everything from the start offset to the end of the source.
                seekToEnd = thisMediaDuration;
                break;
            case CutType.CUT_MIDDLE_PART:
                // The end is limited to the source length, e.g. 45 s if the source is only 45 s
                // long. A negative start, meaning the clip starts before this segment, becomes 0.
                seekToEnd = seekToEnd <= thisMediaDuration ? seekToEnd : thisMediaDuration;
                if (seekTo < 0) {
                    seekTo = 0L;
                }
                break;
            case CutType.CUT_LAST_PART:
            case CutType.CUT_REMAIN_PART:
                // Keeps the source from its beginning up to the computed end.
                seekTo = 0L;
                break;
            default:
                break;
        }

        // Offsets and the length are passed in µs; a start past the end gives -1, and equal values
        // give RETURN_CODE_CANCEL without cutting.
        if (seekTo < seekToEnd) {
            boolean result = DefaultVideoFileHandle.getInstance().cutMedia(sourcePath, destPath, seekTo * 1000L, (seekToEnd - seekTo) * 1000L, eventData.isTakeAudioFromCache(), eventData.mEventSystemClock);
            if (result) {
                returnCode = RETURN_CODE_SUCCESS;
            } else {
                returnCode = -1;
            }
        } else if (seekTo == seekToEnd) {
            returnCode = RETURN_CODE_CANCEL;
        } else {
            returnCode = -1;
        }
        LoggerUtil.f("0306", TAG, "handleVideoForCut by DefaultVideoFileHandle rc = " + returnCode + " startTime = " + seekTo + ", endTime = " + seekToEnd);
        return returnCode;
    }

    /**
     * Callbacks for the progress of event video generation.
     */
    public interface GenEventVideoListener {

        /**
         * Source video files for the event were found.
         */
        void onFoundSuccessful(CameraMediaEvent eventData, boolean isFrontCam);

        /**
         * No source video file for the event was found.
         */
        void onFoundFails(CameraMediaEvent eventData, boolean isFrontCam);

        /**
         * The event video was produced.
         */
        void onMergeFinish(CameraMediaEvent eventData, boolean isFrontCam);

        /**
         * The event video could not be produced.
         */
        void onMergeFails(CameraMediaEvent eventData, boolean isFrontCam);

    }

    /**
     * A null listener is ignored, and the same listener added twice is called twice.
     */
    public void addGenEventVideoListener(GenEventVideoListener listener) {
        if (listener != null) {
            this.mGenEventVideoListenerList.add(listener);
        }
    }
}
