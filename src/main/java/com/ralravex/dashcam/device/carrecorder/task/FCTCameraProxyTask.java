/*
 * Runs camera captures for factory-test requests that arrive as FCTCameraEvent: a photo, a
 * recording that stops after a set number of seconds, a stop, or an open-ended start or stop for
 * one camera or for both cameras 0 and 1. A timed recording starts from a Handler post and is
 * stopped by a job on the work executor, and a per-camera token lets only the newest request's job
 * stop it. Each capture that should report back registers this object as the operator callback and
 * queues its camera id. The result callbacks post one FCTCameraResultEvent per queued id and drop
 * the callback once nothing is queued.
 */
package com.ralravex.dashcam.device.carrecorder.task;

import android.os.Handler;

import com.ralravex.dashcam.common.utils.TimeUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.carrecorder.camera.ICameraTakeCallback;
import com.ralravex.dashcam.device.carrecorder.camera.RalraVexCameraOperator;
import com.ralravex.dashcam.device.carrecorder.service.FloatWindowManager;
import com.ralravex.dashcam.device.common.data.TFCardStateManager;
import com.ralravex.dashcam.device.common.dispatch.DispatchExecutor;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.common.utils.logger.Logger;
import com.ralravex.dashcam.device.common.utils.logger.LoggerFactory;
import com.ralravex.dashcam.device.executetask.event.FCTCameraEvent;
import com.ralravex.dashcam.device.executetask.event.FCTCameraResultEvent;
import com.ralravex.dashcam.device.executetask.event.OnEnterDQAModeEvent;
import com.ralravex.dashcam.device.executetask.fct.FctUtil;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTask;

import java.io.File;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * FCT测试专用的camera录像拍照
 */
public class FCTCameraProxyTask extends BaseTask implements ICameraTakeCallback {
    private Logger logger = LoggerFactory.getLogger("08", this.getClass().getSimpleName());
    private RalraVexCameraOperator mCameraOperator;
    /**
     * Camera ids, as strings, still waiting for a video or picture result. The same id can be
     * queued twice, and each result removes only one copy.
     */
    private CopyOnWriteArrayList<String> mCaptureCameraIds = new CopyOnWriteArrayList<>();
    /**
     * Token of the latest timed recording per camera; only that request's timer may stop it.
     */
    private final ConcurrentHashMap<Integer, Object> mStopTokens = new ConcurrentHashMap<>();

    /**
     * Created once through the holder class, so the operator is fetched on the first getInstance
     * call.
     */
    private FCTCameraProxyTask() {
        mCameraOperator = RalraVexCameraOperator.getInstance(Utils.getApp());
    }

    public static FCTCameraProxyTask getInstance() {
        return SingleInstanceHolder.instance;
    }

    /**
     * The JVM initializes this holder on first access, which makes the singleton lazy and
     * thread-safe without locking.
     */
    private static class SingleInstanceHolder {
        private static final FCTCameraProxyTask instance = new FCTCameraProxyTask();
    }

    @Override
    protected void refreshParameter() {

    }

    @Override
    protected void triggerResp(Object... args) {

    }

    @Override
    protected void execute() {

    }

    @Override
    public void stop() {

    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    /**
     * Carries the delayed starts of timed recordings. Clearing it with a null token drops every
     * queued start for every camera.
     */
    private final Handler mHandler = new Handler();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEnterDQAModeEvent(OnEnterDQAModeEvent event) {
        // Starts interior camera detection only if it is not already reporting a valid camera;
        // startCameraDetect returns early if polling is already running.
        if (!InteriorCameraDetectManager.getInstance().isInteriorCameraValid()) {
            InteriorCameraDetectManager.getInstance().powerOnCameraAndDetect();
        }
        FloatWindowManager.getInstance(Utils.getApp()).setFullScreen();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onFCTCameraEvent(FCTCameraEvent event) {
        logger.Log_e("[onFCTCameraEvent] " + event.toString());
        // x is always the camera id, while y means a duration for VDO and a start or stop flag for
        // CLO.
        int cameraId = event.x;
        switch (event.event) {
            case VDO:
                int time = event.y;
                // For example, VDO with x=1 and y=0 takes one photo from camera 1, while y=10
                // records camera 1 for 10 seconds.
                if (time <= 0) {
                    takePicture(cameraId);
                } else {
                    startRecord(cameraId, time);
                }
                break;
            case CST:
                // Cancels any delayed start still queued, so a stop sent within the 500 ms restart
                // gap is not followed by a fresh recording.
                mHandler.removeCallbacksAndMessages(null);
                stopRecord(cameraId);
                break;
            case CLO:
                // y of 0 means stop and any other value means start. A negative x applies to
                // cameras 0 and 1, and these starts get no timed stop.
                boolean isStop = event.y == 0;
                if (cameraId < 0) {
                    if (isStop) {
                        stopRecord(0);
                        stopRecord(1);
                    } else {
                        startRecord(0);
                        startRecord(1);
                    }
                } else {
                    if (isStop) {
                        stopRecord(cameraId);
                    } else {
                        startRecord(cameraId);
                    }
                }
                break;
        }
    }

    public void startRecord(int cameraId, int time) {
        logger.Log_e("[startRecord] cameraId = " + cameraId + ", time = " + time);
        if (checkIfCameraRecording(cameraId)) {
            stopRecord(cameraId);
            // 先停止当前录像，延迟500ms再开录
            startRecordDelay(cameraId, time, 500);
        } else {
            startRecordDelay(cameraId, time, 0 );
        }
    }

    /**
     * The `time` seconds are counted from when this Runnable runs, so a restart that waits 500 ms
     * ends about 500 ms later than the request plus `time`.
     */
    private void startRecordDelay(int cameraId, int time, long delayMillis) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Uses the same mount-or-FCT condition as startRecord(int), so an id is queued for
                // a result only when a start is actually issued.
                if (TFCardStateManager.getInstance().isMounted() || FctUtil.isFctMode()) {
                    mCameraOperator.setCameraTakeCallback(FCTCameraProxyTask.this);
                    mCaptureCameraIds.add(String.valueOf(cameraId));
                }
                startRecord(cameraId);
                // Each request gets a new token that replaces any older one for the same camera.
                // Example: a 10 s request at t=0 and a 30 s request at t=5 (restarted at t=5.5):
                // the t=10 job finds a different token and does nothing, and the recording stops
                // at t=35.5.
                final Object token = new Object();
                mStopTokens.put(cameraId, token);

                // time秒后停止录像
                DispatchExecutor.getWORK().schedule(() -> {
                    // The two-argument remove is atomic: it removes the entry and returns true
                    // only when the stored token is still this request's own.
                    if (mStopTokens.remove(cameraId, token)) {
                        stopRecord(cameraId);
                    }
                },time, TimeUnit.SECONDS);
            }
        }, delayMillis);
    }

    /**
     * Only ids 0 and 1 are checked. Any other id counts as not recording, so it starts with no
     * stop and no delay.
     */
    private boolean checkIfCameraRecording(int cameraId) {
        return (cameraId==0 && RalraVexCameraOperator.mIsFrontRecording) ||
                (cameraId==1 && RalraVexCameraOperator.mIsBackRecording);
    }

    public void startRecord(int cameraId) {
        // 没插卡就不进行录像
        // 但唯一一种是FCT模式下时，支持不插卡录像，方便FCT测试
        if (TFCardStateManager.getInstance().isMounted() ||
                FctUtil.isFctMode()) {
            mCameraOperator.startRecord(String.valueOf(cameraId));
        }
    }

    public void stopRecord(int cameraId) {
        mCameraOperator.stopRecord(String.valueOf(cameraId));
    }

    /**
     * Queues the id before calling the operator, so a result that arrives during the call is still
     * matched by notified.
     */
    public void takePicture(int cameraId, String path) {
        mCameraOperator.setCameraTakeCallback(this);
        mCaptureCameraIds.add(String.valueOf(cameraId));
        mCameraOperator.takePicture(String.valueOf(cameraId), path);
    }

    /**
     * Builds the path <picPath><yyyyMMdd>/<HH>/<yyyyMMdd_HHmmss_><id+1>.jpg_link, so camera 0 ends
     * in "_1.jpg_link" and camera 1 in "_2.jpg_link". The date directory is joined to getPicPath's
     * result with no separator in between.
     */
    private void takePicture(int cameraId) {
        // One timestamp feeds both directories and the file name, so they match even when the call
        // crosses an hour boundary.
        Date currentDate = new Date(System.currentTimeMillis());
        String dateDir = TimeUtils.date2String(currentDate, "yyyyMMdd");
        String hourDir = TimeUtils.date2String(currentDate, "HH");
        String dir = FileUtils.getPicPath(Utils.getApp().getApplicationContext()) +
                dateDir + File.separator + hourDir;
        FileUtils.createOrExistsDir(dir);
        String imgName = TimeUtils.date2String(currentDate, "yyyyMMdd_HHmmss_") + (cameraId + 1) + ".jpg_link";
        String path = dir + File.separator + imgName;
        takePicture(cameraId, path);
    }

    @Override
    public void onVideoResult(int cameraId, String path) {
        notified(cameraId, path);
        clearCallback("onVideoResult cameraId : " + cameraId + ", path = " + path);
    }

    @Override
    public void onPictureResult(int cameraId, String path) {
        notified(cameraId, path);
        clearCallback("onPictureResult cameraId : " + cameraId + ", path = " + path);
    }

    /**
     * Removes the callback only when no result is pending, so a capture on another camera still
     * gets its result.
     */
    private void clearCallback(String msg) {
        if (mCaptureCameraIds.size() == 0) {
            mCameraOperator.setCameraTakeCallback(null);
        }
    }

    /**
     * Results for ids this task did not queue are ignored. Each matching result removes one queued
     * copy and posts exactly one event.
     */
    private void notified(int cameraId, String path) {
        if (mCaptureCameraIds.contains(String.valueOf(cameraId))) {
            mCaptureCameraIds.remove(String.valueOf(cameraId));
            logger.Log_e("post cameraId: " + cameraId + ", path："+ path);
            EventBus.getDefault().post(new FCTCameraResultEvent(cameraId, path));
        }
    }

    private String replaceLast(String identifiedString) {
        String regex = "(?s)" + ".link" + "(?!.*?" + ".link" + ")";
        return identifiedString.replaceFirst(regex, "");
    }
}
