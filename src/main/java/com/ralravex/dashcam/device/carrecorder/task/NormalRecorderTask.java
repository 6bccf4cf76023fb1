/*
 * Decides when the front camera ("0") and back camera ("1") record. Ignition, TF card, update,
 * OTA-broadcast and protocol-config events all lead into runTask, stop or the ignition-off timer.
 * execute starts recording only when the ignition is on, record mode is 1 and the card is mounted.
 * Otherwise it stops recording, unless the ignition-off timer is still pending. After ignition
 * off, recording continues for the configured minutes through mAfterIgnitionOffDisposable, then
 * stop closes every camera that is not being streamed. While the ignition is on, a background
 * thread checks each minute that new recording files keep starting, and it requests a reboot after
 * repeated stalls, limited by a persisted timestamp.
 */
package com.ralravex.dashcam.device.carrecorder.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import com.ralravex.camera.CameraIntegrationManager;
import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.carrecorder.camera.ICameraOperator;
import com.ralravex.dashcam.device.carrecorder.camera.RalraVexCameraOperator;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.TFCardStateManager;
import com.ralravex.dashcam.device.common.dispatch.CrashReceiver;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.event.TFCardFormatEvent;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageREC;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTask;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_REC;
import com.ralravex.dashcam.device.executetask.utils.DmsStatus;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig.REC;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.RebootManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;
import com.ralravex.dashcam.device.preview.rtmp.RtmpConnectManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A lazily created singleton whose constructor registers all of its listeners, so those listeners
 * exist once per process.
 */
public class NormalRecorderTask extends BaseTask {
    private static final String TAG = "NormalRecorderTask";
    /**
     * Consecutive stalled checks needed before a reboot is considered. The watchdog runs once a
     * minute, so this is two stalled checks about a minute apart.
     */
    private static final int MAX_CHECK_GLOBAL_COUNT = 2;

    private static NormalRecorderTask sInstance;
    private ICameraOperator mCameraOperator;
    /**
     * Set on the ignition-on event and cleared on ignition off. It decides whether an off event
     * follows a normal ignition cycle, which gives timed recording, or not, which goes through the
     * power-disconnect recording path.
     */
    private static boolean sIsNormalIGN = false;

    /**
     * A pending ignition-off stop timer. While it is not disposed, execute leaves recording
     * running instead of stopping it.
     */
    private Disposable mAfterIgnitionOffDisposable = null;
    /**
     * Counts consecutive watchdog checks that found a stalled camera. checkRecordFileGlobal resets
     * it to 0 whenever a check finds no stall.
     */
    private int checkGlobalCount = 0;
    private Thread mCheckRecordFileGlobalThread = null;
    /**
     * Loop condition of the watchdog thread. stopCheckRecordFileGlobal clears it.
     */
    private boolean mIsCheckRecordFileGlobal = true;

    /**
     * Key in the DefMMKV store holding the wall-clock milliseconds of the last reboot allowed for
     * camera recovery.
     */
    public static final String KEY_LAST_NEED_REBOOT_FOR_CAMERA_TIME = "KEY_LAST_NEED_REBOOT_FOR_CAMERA_TIME";

    /**
     * Constant Strings for Event Listener
     */
    private static final String ACTION_OTA_UPDATE = "com.mtk.otaupdate";

    /**
     * Synchronized so that two callers cannot each build an instance and register duplicate
     * listeners.
     */
    public static synchronized NormalRecorderTask getInstance() {
        if (sInstance == null) {
            sInstance = new NormalRecorderTask();
        }
        return sInstance;
    }

    private NormalRecorderTask() {
        mCameraOperator = RalraVexCameraOperator.getInstance(Utils.getApp());

        registerAndroidOTA();

        // Ignition on cancels any pending ignition-off timer before running the task. Otherwise
        // that timer could later call stop on a recording that should continue.
        IgnitionManager.getInstance().addListener(new IgnitionManager.IgnitionListener() {
            @Override
            public void onIgnitionOn() {
                sIsNormalIGN = true;
                if (mAfterIgnitionOffDisposable != null) {
                    mAfterIgnitionOffDisposable.dispose();
                    mAfterIgnitionOffDisposable = null;
                }
                runTask();
            }

            @Override
            public void onIgnitionOff() {
                // The watchdog is stopped first, so recording stalls after the ignition goes off
                // cannot trigger a reboot.
                stopCheckRecordFileGlobal();
                // If an on event came first, recording keeps running for the configured time. If
                // not, forPowerDisconnectedOrIGFRecord waits for the card and starts recording
                // itself.
                if (sIsNormalIGN) {
                    sIsNormalIGN = false;
                    checkRecordingTimeAfterIgnitionOff();
                } else {
                    forPowerDisconnectedOrIGFRecord();
                }
            }
        }, false);

        TFCardStateManager.getInstance().addListener(new TFCardStateManager.OnTFCardStateListener() {
            @Override
            public void onUnmounted() {
                LoggerUtil.d("03", TAG, "TF Card onUnmounted");
                // stop sleeps for 3 seconds, so it is moved onto an IO thread instead of blocking
                // the listener's caller.
                RxUtil.runOnIo(unused -> stop());
            }

            @Override
            public void onMounted() {
                runTask();
            }
        }, false);


        UpdateManager.UpdateNotify.getInstance().addListener(new UpdateManager.UpdateNotify.UpdateStatusListener() {
            @Override
            public void refuseUpdateByBatteryLow(int updateType) {

            }

            @Override
            public void onStartDownload(int updateType) {

            }

            @Override
            public void onDownloadFailed(int time, int updateType) {

            }

            @Override
            public void onDownloadSuccess(int time, int updateType) {

            }

            @Override
            public void confirmUpdate(int updateType) {

            }

            @Override
            public void onStartUpdate(int updateType) {
                // Unlike the unmount path, this calls stop on the notifying thread, which includes
                // its 3-second sleep.
                stop();
                LoggerUtil.d("03", TAG, "start update, stop record!!");
                //关预览和录像 ，等待升级。
            }

            @Override
            public boolean onUpdateSuccessful(String path, int updateType) {
                return true;
            }

            @Override
            public void onUpdateFailed(int updateType) {
                LoggerUtil.d("03", TAG, "onUpdateFailed, start record!!");
                // A failed update restarts recording, because onStartUpdate stopped it.
                runTask();
            }

            @Override
            public void mcuRefuseUpdate(int updateType) {

            }

            @Override
            public void onIllegalFirmware(int updateType) {

            }

            @Override
            public void onWrongFirmwareVerCode(int appVersionCode, int createByVersionCode, int updateType) {
            }
        });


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
        boolean isTFCardWritable = TFCardStateManager.getInstance().isMounted();
        LoggerUtil.w("03", TAG, "NormalRecorderTask isIgnitionOn = " + IgnitionManager.getInstance().isIgnitionOn() + ", recordMode = " + ProtocolControl.get(REC.class).getRecordMode() + ", TFCardWritable = " + isTFCardWritable);
        // Recording needs all three: ignition on, record mode 1 and a mounted card. Failing any
        // one of them falls through to the stop branch below.
        if (IgnitionManager.getInstance().isIgnitionOn() && ProtocolControl.get(REC.class).getRecordMode() == 1 && isTFCardWritable) {
            if (IgnitionManager.getInstance().isIgnitionOn()) {
                try {
                    // Half-second pause before starting the watchdog. The watchdog's first check
                    // still runs only after its own 60-second sleep.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                startCheckRecordFileGlobal();
            }

            LoggerUtil.w("03", TAG, "NormalRecorderTask startRecord");
            mCameraOperator.startRecord("0");
            // The back camera records only when the interior camera is enabled in config and
            // detected. Otherwise any back recording in progress is stopped.
            if (ProtocolControl.get(REC.class).getInteriorCameraOn() == 1 && RalraVexCameraOperator.isBackDetect()) {
                mCameraOperator.startRecord("1");
            } else {
                if (RalraVexCameraOperator.mIsBackRecording) {
                    //not supported, stop record
                    LoggerUtil.d("03", TAG, " will close camera, isBackDetect() = " + RalraVexCameraOperator.isBackDetect());
                    mCameraOperator.stopRecord("1");
                }
            }

        } else {
            // stop recording unless the ignition-off recording timer is still running
            if (mAfterIgnitionOffDisposable == null || mAfterIgnitionOffDisposable.isDisposed()) {
                LoggerUtil.w("03", TAG, "NormalRecorderTask stopRecord");
                mCameraOperator.stopRecord("0");
                mCameraOperator.stopRecord("1");
            }
        }

        // With DMS enabled for camera "1" and the ignition on, the back camera is opened (second
        // argument false) even when it is not recording, unless it is already open.
        if (DmsStatus.INSTANCE.isEnabled("1") && IgnitionManager.getInstance().isIgnitionOn() && !RalraVexCameraOperator.mIsBackOpening) {
            mCameraOperator.openCamera("1", false);
        }
    }

    @Override
    public void reRunTask() {
        super.reRunTask();
    }

    @Override
    public void runTask() {
        // Interior-camera power-on and detection are requested on the caller's thread. The base
        // task's run is then queued on an IO thread, which ends in execute.
        InteriorCameraDetectManager.getInstance().powerOnCameraAndDetect();
        RxUtil.runOnIo(unused -> super.runTask());
    }

    @Override
    public void stop() {
        // Each camera is handled the same way: stop recording first, then close it only if RTMP is
        // not currently playing it. Camera "0" is checked as stream id 0 and "1" as id 1.
        if (mCameraOperator.isFrontRecording()) {
            mCameraOperator.stopRecord("0");
        }
        if (mCameraOperator.isFrontOpening() && !RtmpConnectManager.getInstance().isCameraIdPlaying(0)) { // 判断远程视频是否在播放，如果在播放，不能关camera
            LoggerUtil.w("03", TAG, "NormalRecorderTask ID_FRONT_CAMERA closeCamera");
            mCameraOperator.closeCamera("0");
        }
        if (mCameraOperator.isBackRecording()) {
            mCameraOperator.stopRecord("1");
        }
        if (mCameraOperator.isBackOpening() && !RtmpConnectManager.getInstance().isCameraIdPlaying(1)) {
            LoggerUtil.w("03", TAG, "NormalRecorderTask ID_BACK_CAMERA closeCamera");
            mCameraOperator.closeCamera("1");
        }

        try {
            // Blocks the caller for 3 seconds after the cameras are stopped and closed.
            Thread.sleep(3 * 1000);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Restarts the ignition-off countdown. Any live timer is disposed, and the new one fires after
     * the configured minutes times 60 seconds, so a value of 5 gives 300 seconds. When it fires,
     * it stops only if the ignition is still off.
     */
    private void checkRecordingTimeAfterIgnitionOff() {
        LoggerUtil.d("03", TAG, "NormalRecorderTask checkRecordingTimeAfterIgnitionOff");
        if (mAfterIgnitionOffDisposable != null && !mAfterIgnitionOffDisposable.isDisposed()) {
            mAfterIgnitionOffDisposable.dispose();
            mAfterIgnitionOffDisposable = null;
        }
        mAfterIgnitionOffDisposable = RxUtil.timer((int) (ProtocolControl.get(REC.class).getRecordingTimeAfterIgnitionOff() * 60), TimeUnit.SECONDS, time -> {
            if (!IgnitionManager.getInstance().isIgnitionOn()) {
                LoggerUtil.w("03", TAG, "NormalRecorderTask checkRecordingTimeAfterIgnitionOff stopRecord");
                stop();
            }
        });
    }

    /**
     * Records only if CrashReceiver reports a crash. The power-disconnect variant records
     * unconditionally, subject to mode and card.
     */
    public void forCrashWakeupRecord() {
        forIgnitionOffRecord(false, true);
    }

    public void forPowerDisconnectedOrIGFRecord() {
        forIgnitionOffRecord(true, false);
    }

    /**
     * Shared by the crash and power-disconnect paths. It waits for the card, then starts the front
     * camera and, when enabled and detected, the back camera, and arms the ignition-off timer. It
     * blocks its caller for up to about 4 seconds.
     */
    private void forIgnitionOffRecord(boolean isPowerDisconnectOrIGF, boolean isCrashWakeUp) {
        InteriorCameraDetectManager.getInstance().powerOnCameraAndDetect();
        ICameraOperator cameraOperator = RalraVexCameraOperator.getInstance(Utils.getApp());
        boolean isTFCardWritable = TFCardStateManager.getInstance().isMounted();
        if (!isTFCardWritable) {
            // Initialised only when not already mounted, so the mount can complete during the
            // polling below.
            TFCardStateManager.getInstance().init();
        }

        int retryCount = 0;
        // At most four polls 1 second apart. If the card is still unmounted after that, nothing
        // starts recording.
        while (!isTFCardWritable && retryCount < 4) {
            LoggerUtil.w("03", TAG, "NormalRecorderTask forIgnitionOffRecord wait tfCard mount = " + isTFCardWritable + ", retryCount = " + retryCount);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            retryCount++;
            isTFCardWritable = TFCardStateManager.getInstance().isMounted();
        }

        LoggerUtil.w("03", TAG, "NormalRecorderTask forIgnitionOffRecord isIgnitionOn = " + IgnitionManager.getInstance().isIgnitionOn()
                + ", recordMode = " + ProtocolControl.get(REC.class).getRecordMode() + ", TFCardWritable = "
                + isTFCardWritable + ", isPowerDisconnectOrIGF = " + isPowerDisconnectOrIGF + ", isCrashWakeUp = " + isCrashWakeUp
                + " stack = " + Utils.getStackTrace());
        if ((isPowerDisconnectOrIGF || (isCrashWakeUp && CrashReceiver.isCrash())) && ProtocolControl.get(REC.class).getRecordMode() == 1 && isTFCardWritable) {
            LoggerUtil.w("03", TAG, "NormalRecorderTask forIgnitionOffRecord startRecord");
            cameraOperator.startRecord("0");
            if (ProtocolControl.get(REC.class).getInteriorCameraOn() == 1 && RalraVexCameraOperator.isBackDetect()) {
                cameraOperator.startRecord("1");
            }
            // Without this timer, recording started here would keep running until some other stop.
            checkRecordingTimeAfterIgnitionOff();
        }
    }


    /**
     * Registered on the application context with no unregister step, so the receiver lives as long
     * as the process. Each broadcast stops recording on an IO thread.
     */
    private void registerAndroidOTA() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_OTA_UPDATE);
        Utils.getApp().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LoggerUtil.d("03", TAG, "receive ACTION_OTA_UPDATE , so need stop record !");
                RxUtil.runOnIo(unused -> stop());
            }
        }, intentFilter);
    }

    @Override
    protected void triggerResp(Object... args) {

    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventHandler(MessageREC.At at) {
        // Flip settings are applied on every REC config change, even when the ignition is off and
        // recording is not restarted.
        CameraIntegrationManager.INSTANCE.setFlipFrame("0",
                ProtocolControl.get(REC.class).isCameraFlip("0"));
        CameraIntegrationManager.INSTANCE.setFlipFrame("1",
                ProtocolControl.get(REC.class).isCameraFlip("1"));
        if (!IgnitionManager.getInstance().isIgnitionOn()) {
            LoggerUtil.d("03", TAG, "--onEventHandler-- received MessageREC changed, but it is ignitionOFF, will not start record.");
            return;
        }
        LoggerUtil.d("03", TAG, "--onEventHandler-- received MessageREC changed. prepare stopPreview");
        // Restarts the task so that execute reapplies the new record settings.
        reRunTask();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onProEventHandler(AT_REC rec) {
        // The pro-protocol REC message is treated the same way. onEventHandler never reads its
        // argument, so null is acceptable.
        onEventHandler(null);
    }

    /**
     * POSTING runs on the poster's thread, so stop's 3-second sleep blocks whoever posted the
     * format event.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onTFCardFormatEvent(TFCardFormatEvent event) {
        if (!event.isMounted) {
            stop();
        }
    }

    /**
     * If the ignition is off and the front camera is still recording, the timer is re-armed, which
     * restarts the full countdown from now.
     */
    public void checkRecordStatusAfterStreamPush() {
        if (!IgnitionManager.getInstance().isIgnitionOn() && mCameraOperator.isFrontRecording()) {
            LoggerUtil.f("03", TAG, "---checkRecordStatusAfterStreamPush--- need perform checkRecordingTimeAfterIgnitionOff again!");
            checkRecordingTimeAfterIgnitionOff();
        }
    }


    /**
     * Ends every RTMP preview through RtmpConnectManager, after logging both camera preview flags.
     */
    private void stopPreview() {
        LoggerUtil.d("03", TAG, "stopPreview mIsBackPreview = " + RalraVexCameraOperator.mIsBackPreview + ", mIsFrontPreview = " + RalraVexCameraOperator.mIsFrontPreview);
        RtmpConnectManager.getInstance().stopAllPreview();
    }

    /**
     * One watchdog pass. A camera counts as stalled when more than 2 minutes (120000 ms of elapsed
     * realtime) have passed since its current file started. Example: a front stall raises the
     * count from 0 to 1, and the next minute's stall raises it to 2, which reaches
     * MAX_CHECK_GLOBAL_COUNT and reboots if the card is mounted and the rate limit allows. A front
     * stall returns before the back camera is checked.
     */
    private void checkRecordFileGlobal() {
        Log.d(TAG, "---checkRecordFileGlobal---");
        // Skipped passes return before the reset at the end, so the stall count is kept, not
        // cleared.
        if (RalraVexCameraOperator.mIsFrontPreview || RalraVexCameraOperator.mIsBackPreview || UpdateManager.isUpdating()) {
            // no check while previewing or updating
            return;
        }

        if (ProtocolControl.get(REC.class).getRecordMode() == 1 && IgnitionManager.getInstance().isIgnitionOn()) {
            // Math.abs compares the distance in either direction, so a start time later than now
            // also counts.
            boolean needRebootCameraFront = Math.abs(SystemClock.elapsedRealtime() - RalraVexCameraOperator.mCurrentFrontFileStartElapsedTime) > 2 * 60 * 1000;
            if (needRebootCameraFront) {
                checkGlobalCount++;
                LoggerUtil.d("03", TAG, "---checkRecordFileGlobal--- Front Camera no record file output!!! [" + checkGlobalCount + "] time");
                if (checkGlobalCount >= MAX_CHECK_GLOBAL_COUNT) {
                    if (TFCardStateManager.getInstance().isMounted() && isNeedRebootForCamera()) {
                        LoggerUtil.d("03", TAG, "---checkRecordFileGlobal--- Front Camera no record file output!!! will reboot");
                        RebootManager.rebootForCameraRecover(true);
                    }
                }
                // Returning here keeps the count rising while the stall persists. After a reboot
                // attempt, every later stalled pass retries, subject to isNeedRebootForCamera.
                return;
            }

            if (ProtocolControl.get(REC.class).getInteriorCameraOn() == 1 && RalraVexCameraOperator.isBackDetect()) {
                boolean needRebootCameraBack = Math.abs(SystemClock.elapsedRealtime() - RalraVexCameraOperator.mCurrentBackFileStartElapsedTime) > 2 * 60 * 1000;
                if (needRebootCameraBack) {
                    checkGlobalCount++;
                    LoggerUtil.d("03", TAG, "---checkRecordFileGlobal--- Back Camera no record file output!!! [" + checkGlobalCount + "] time");
                    if (checkGlobalCount >= MAX_CHECK_GLOBAL_COUNT) {
                        if (TFCardStateManager.getInstance().isMounted() && isNeedRebootForCamera()) {
                            LoggerUtil.d("03", TAG, "---checkRecordFileGlobal--- Back Camera no record file output!!! will reboot");
                            RebootManager.rebootForCameraRecover(true);
                        }
                    }
                    return;
                }
            }
        }

        // Reached when no stall was found, or when record mode is not 1 or the ignition is off.
        checkGlobalCount = 0;

    }

    /**
     * A new thread is created only when none is held. Each loop iteration sleeps 60 seconds and
     * then checks; the thread ends once the flag is cleared.
     */
    public void startCheckRecordFileGlobal() {
        LoggerUtil.f("03", TAG, "startCheckRecordFileGlobal-1 !!");
        if (mCheckRecordFileGlobalThread == null || mCheckRecordFileGlobalThread.isInterrupted()) {
            LoggerUtil.f("03", TAG, "startCheckRecordFileGlobal-2 !!");
            mIsCheckRecordFileGlobal = true;
            mCheckRecordFileGlobalThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (mIsCheckRecordFileGlobal) {
                        try {
                            Thread.sleep(60 * 1000);
                        } catch (InterruptedException e) {
                            // An interrupt from stopCheckRecordFileGlobal cuts the sleep short, so
                            // one more check runs before the loop sees the cleared flag.
                            e.printStackTrace();
                        }
                        checkRecordFileGlobal();
                    }
                }
            });
            mCheckRecordFileGlobalThread.start();
        }
    }

    public void stopCheckRecordFileGlobal() {
        LoggerUtil.f("03", TAG, "stopCheckRecordFileGlobal !!");
        mIsCheckRecordFileGlobal = false;
        if (mCheckRecordFileGlobalThread != null && !mCheckRecordFileGlobalThread.isInterrupted()) {
            mCheckRecordFileGlobalThread.interrupt();
        }
        // Dropping the reference lets the next startCheckRecordFileGlobal create a fresh thread.
        mCheckRecordFileGlobalThread = null;
    }


    /**
     * Allows a reboot when no time is stored (-1) or when more than 10 minutes have passed since
     * the stored time, and saves the current time whenever it allows one. Example: stored at
     * minute 0, asked at minute 8 gives false, asked at minute 11 gives true and stores minute 11.
     */
    private boolean isNeedRebootForCamera() {//设置最早间隔10分钟
        long lastNeedRootCameraTime = DefMMKV.instance().getLong(KEY_LAST_NEED_REBOOT_FOR_CAMERA_TIME, -1);
        long currentTime = System.currentTimeMillis();

        boolean result = false;
        if (lastNeedRootCameraTime < 0 || (lastNeedRootCameraTime > 0 && currentTime - lastNeedRootCameraTime > 10 * 60 * 1000)) {
            result = true;
            DefMMKV.instance().saveLong(KEY_LAST_NEED_REBOOT_FOR_CAMERA_TIME, currentTime);
        }

        LoggerUtil.e("03", TAG, "isNeedRebootForCamera result = " + result + ", lastNeedRootCameraTime = " + DateTimeUtil.getYyyyMMddHHmmss(lastNeedRootCameraTime) + ", currentTime = " + DateTimeUtil.getYyyyMMddHHmmss(currentTime));

        return result;
    }
}
