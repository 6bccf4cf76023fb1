/*
 * Tracks whether the interior camera is connected by polling CameraUtil.checkPR2000InteriorCamera
 * once a second on a new thread. Polling starts after the MCU IOC switch is turned on and 1 is
 * written to the pr2000 sysfs node. Each change in the polled value quickly notifies listeners
 * while the screen is on. Three more matching polls confirm it: the value is saved to MMKV, the
 * "multi" callbacks fire, a loss outside the power-disconnect window power-cycles the PR2000, and
 * a self-test runs. Stopping disposes the poll, waits one second and writes 0 to the node. init
 * stops detection on SaveStateManager notifications.
 */
package com.ralravex.dashcam.device.carrecorder.task;

import android.os.SystemClock;
import android.util.Log;

import com.ralravex.dashcam.common.data.BaseStateManager;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.ShellUtils;
import com.ralravex.dashcam.device.carrecorder.camera.RalraVexCameraOperator;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.mcu.McuMessageFactory;
import com.ralravex.dashcam.device.executetask.trackairpro.selftest.SelfTestManager;
import com.ralravex.dashcam.device.executetask.utils.ScreenOnOffManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.systemapi.CameraUtil;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * 车内摄像头监测
 * */
public class InteriorCameraDetectManager extends BaseStateManager<InteriorCameraDetectManager.CameraDetectListener> {
    private static final String TAG = "InteriorCamDetManager";
    public interface CameraDetectListener {
        void onInteriorCameraDetectOn();
        void onInteriorCameraDetectOff();
        /**
         * Empty defaults let listeners ignore the confirmed, three-poll callbacks.
         */
        default void onInteriorCameraMultiDetectOff() {};
        default void onInteriorCameraMultiDetectOn() {};
    }
    private static final InteriorCameraDetectManager INSTANCE = new InteriorCameraDetectManager();
    /**
     * Most recent polled presence, seeded from MMKV each time detection starts.
     */
    private volatile boolean mIsInteriorCameraValid = false;
    /**
     * Countdown of -1 when idle. A change sets it to 3 and each matching poll lowers it, so a
     * change seen at tick n is confirmed at tick n+3, about 3 s later.
     */
    private volatile short mIsCurrentCheckCount = -1;
    private static final String KEY_INTERIOR_CAMERA_DETECT = "KEY_INTERIOR_CAMERA_DETECT";
    private static final short sMultiCheckCount = 3;
    /**
     * Non-null while a poll is running. It is checked and replaced only inside the synchronized
     * start and stop methods.
     */
    private static volatile Disposable mCameraDetectDisposable;
    // 记录最后一次电源断开的时间
    private volatile long mLastPowerDisconnectedTime = 0L;

    private InteriorCameraDetectManager() {
    }


    public void init() {
        // Every notification stops detection, except type 3 while ignition is on.
        SaveStateManager.getInstance().addListener(notifyType -> {
            if (notifyType == 3 && IgnitionManager.getInstance().isIgnitionOn()){
                LoggerUtil.i("03", TAG, "NotifyType is APP_SLEEP, but Ignition is on, will not stop camera detect");
                return;
            }
            stopCameraDetect();
        }, 1, /*invokeAtOnce*/ false);
    }

    @Override
    protected void onAddListener(CameraDetectListener listener) {
    }

    public static InteriorCameraDetectManager getInstance(){
        return INSTANCE;
    }


    public synchronized void startCameraDetect() {
        if (mCameraDetectDisposable != null && !mCameraDetectDisposable.isDisposed()) {
            LoggerUtil.i("03", TAG, "startCameraDetect is running , will return ");
            return;
        }
        LoggerUtil.i("03", TAG, "startCameraDetect !! ");
        // The order is IOC on, 150 ms, sysfs enable, then 150 ms more. These sleeps run on the
        // caller's thread while it holds this object's lock.
        McuMessageFactory.getIOCMessage().send((byte)1);
        sleep(150);
        setInteriorCameraPR2000Enable(true);
        sleep(150);
        // Seeding from MMKV instead of from a poll means the first tick counts as a change
        // whenever the hardware differs from the saved value. That triggers notification and the
        // countdown.
        mIsInteriorCameraValid = getInteriorCameraValidFromMMKV();
        RalraVexCameraOperator.initBackDetect(CameraUtil.checkPR2000InteriorCamera());
        // A zero initial delay makes the first check run right away.
        mCameraDetectDisposable = RxUtil.interval(0, 1000, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.newThread())
            .subscribe(aLong -> {
                boolean isCheckValid = CameraUtil.checkPR2000InteriorCamera();
                Log.d(TAG, "InteriorCameraDetectManager check-" + isCheckValid + ", thread-name = "
                        + Thread.currentThread().getName());
                if (isCheckValid != mIsInteriorCameraValid) {
                    mIsInteriorCameraValid = isCheckValid;
                    // With the screen off, the state and countdown still update, but no listener
                    // is told.
                    if (ScreenOnOffManager.getInstance().isScreenOn()) {
                        LoggerUtil.i("03", TAG, "detect interior camera isValid = " + mIsInteriorCameraValid);
                        if (mIsInteriorCameraValid) {
                            forEach(CameraDetectListener::onInteriorCameraDetectOn);
                        } else {
                            forEach(CameraDetectListener::onInteriorCameraDetectOff);
                        }
                    }
                    mIsCurrentCheckCount = sMultiCheckCount;
                } else if (mIsCurrentCheckCount > 0) {
                    // 状态变化后连续多次检测一致，再保存并通知
                    mIsCurrentCheckCount--;
                    // Saves only when the confirmed value differs from MMKV. A glitch that returns
                    // to the saved value finishes its countdown with no save and no multi
                    // callbacks.
                    if (mIsCurrentCheckCount == 0 && isCheckValid == mIsInteriorCameraValid &&
                            isCheckValid != getInteriorCameraValidFromMMKV()) {
                        setKeyInteriorCameraDetectToMMKV(mIsInteriorCameraValid);
                        if (ScreenOnOffManager.getInstance().isScreenOn()) {
                            LoggerUtil.i("03", TAG, "Multi detect interior camera isValid = " + mIsInteriorCameraValid);
                            if (mIsInteriorCameraValid) {
                                forEach(CameraDetectListener::onInteriorCameraMultiDetectOn);
                            } else {
                                forEach(CameraDetectListener::onInteriorCameraMultiDetectOff);
                                // A confirmed loss more than 4000 ms after the last type-3 event
                                // power-cycles the PR2000: disable, 100 ms, IOC on, 150 ms,
                                // enable. This runs on the polling thread and delays the next
                                // tick.
                                if (SystemClock.elapsedRealtime() - mLastPowerDisconnectedTime > 4000) {
                                    LoggerUtil.i("03", TAG, "Not a Power Disconnected Event, try to enable pr2000");
                                    setInteriorCameraPR2000Enable(false);
                                    sleep(100);
                                    McuMessageFactory.getIOCMessage().send((byte)1);
                                    sleep(150);
                                    setInteriorCameraPR2000Enable(true);
                                } else {
                                    LoggerUtil.i("03", TAG, "It's a Power Disconnected Event, will not reset back cam");
                                }
                            }
                            // Runs after every confirmed change that reaches listeners, whether
                            // the camera was gained or lost.
                            SelfTestManager.startSelfTest();
                        }
                    }
                }
                // 后摄检测状态与当前状态不一致时，再次通知
                if (RalraVexCameraOperator.isBackDetect() != mIsInteriorCameraValid) {
                    if (ScreenOnOffManager.getInstance().isScreenOn()) {
                        LoggerUtil.i("03", TAG, "special check " +
                                " isBackDetect() != mIsInteriorCameraValid, need notify again");
                        if (mIsInteriorCameraValid) {
                            forEach(CameraDetectListener::onInteriorCameraDetectOn);
                        } else {
                            forEach(CameraDetectListener::onInteriorCameraDetectOff);
                        }
                    }
                }
            });
    }


    /**
     * Resets sIsFirstOpenBackCamera and the countdown even if no poll is running. The 1000 ms wait
     * and the sysfs disable happen only when a poll was active. mIsInteriorCameraValid keeps its
     * last polled value.
     */
    public synchronized void stopCameraDetect() {
        RalraVexCameraOperator.sIsFirstOpenBackCamera = true;
        mIsCurrentCheckCount = -1;
        if (mCameraDetectDisposable != null) {
            LoggerUtil.i("03", TAG, "stopCameraDetect !! ");
            mCameraDetectDisposable.dispose();
            mCameraDetectDisposable = null;
            sleep(1000);
            setInteriorCameraPR2000Enable(false);
        }
    }

    /**
     * Only delegates, so the IOC message is sent only when no poll is already running.
     */
    public void powerOnCameraAndDetect() {
        LoggerUtil.i("03", TAG, "powerOnCameraAndDetect - send IOC open !! ");
        startCameraDetect();
    }

    public boolean isInteriorCameraValid() {
        return mIsInteriorCameraValid;
    }

    private boolean getInteriorCameraValidFromMMKV() {
        return DefMMKV.instance().get(KEY_INTERIOR_CAMERA_DETECT, false);
    }

    private void setKeyInteriorCameraDetectToMMKV(boolean isOpen) {
        DefMMKV.instance().save(KEY_INTERIOR_CAMERA_DETECT, isOpen);
    }

    /**
     * Writes 1 or 0 to the pr2000 node under /sys/class/cam_detect through a shell command.
     */
    public void setInteriorCameraPR2000Enable(boolean isEnable) {
        if (isEnable) {
            ShellUtils.execCmd("echo 1 > /sys/class/cam_detect/pr2000",false);
        } else {
            ShellUtils.execCmd("echo 0 > /sys/class/cam_detect/pr2000", false);
        }
    }

    public void setLastPowerDisconnectedTime(long time) {
        this.mLastPowerDisconnectedTime = time;
    }

    /**
     * An interrupt ends the wait early and is otherwise ignored.
     */
    private void sleep(long millis) {
        try{Thread.sleep(millis);} catch (InterruptedException e){}
    }
}
