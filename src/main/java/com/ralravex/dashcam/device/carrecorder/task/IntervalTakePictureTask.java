/*
 * Runs a single shared task that, while the PRS configuration is enabled, powers on the interior
 * camera and posts a camera media event on a fixed interval, but only while picture taking is
 * allowed by the ignition state. The constructor registers an ignition listener. Ignition on
 * cancels any pending stop timer, allows pictures and reruns the task. Ignition off starts a grace
 * timer that disallows pictures and stops the task if ignition is still off when it fires. PRS
 * messages and AT_RECPRS parameter changes restart the interval through stop followed by runTask,
 * so a new interval length takes effect.
 */
package com.ralravex.dashcam.device.carrecorder.task;

import android.util.Log;

import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessagePRS;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTask;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_RECPRS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IntervalTakePictureTask extends BaseTask {
    private static final String TAG = "IntervalTakePictureTask";
    private static IntervalTakePictureTask sInstance;
    /**
     * Static handle to the current interval subscription, so stop can cancel the ticker that
     * execute created.
     */
    private static Disposable sIntervalTakePictureDisposable;
    private static final int RETURN_CODE_SUCCESS = 1;
    /**
     * Set by execute and cleared by stop, so a second execute while running does not start a
     * second interval.
     */
    private boolean mIsRunning = false;
    private Disposable mStopRecordDisposable = null;
    /**
     * Checked on every tick. It starts false and only the ignition-on callback sets it, so ticks
     * before the first ignition-on post nothing.
     */
    private boolean mCanTakePRS = false;

    private IntervalTakePictureTask() {
        IgnitionManager.getInstance().addListener(new IgnitionManager.IgnitionListener() {
            @Override
            public void onIgnitionOn() {
                // Cancels a grace timer left by an earlier ignition off, so a quick off and on
                // does not stop the task later.
                if (mStopRecordDisposable != null && !mStopRecordDisposable.isDisposed()) {
                    mStopRecordDisposable.dispose();
                    mStopRecordDisposable = null;
                }
                mCanTakePRS = true;
                reRunTask();
            }

            @Override
            public void onIgnitionOff() {
                if (mStopRecordDisposable != null && !mStopRecordDisposable.isDisposed()) {
                    mStopRecordDisposable.dispose();
                    mStopRecordDisposable = null;
                }

                // The configured value is multiplied by 60 and truncated to whole seconds, so 1.5
                // gives a 90 second grace period.
                mStopRecordDisposable = RxUtil.timer((int)(ProtocolControl.get(IProtocolConfig.REC.class).getRecordingTimeAfterIgnitionOff() * 60.0F), TimeUnit.SECONDS, aLong -> {
                    // Ignition is checked again when the timer fires, and the task stops only if
                    // ignition is still off.
                    if (!IgnitionManager.getInstance().isIgnitionOn()) {
                        mCanTakePRS = false;
                        stop();
                    }
                });

            }
        });
    }

    /**
     * Synchronized lazy creation, so the constructor and its ignition listener run once.
     */
    public static synchronized IntervalTakePictureTask getInstance() {
        if (null == sInstance) {
            sInstance = new IntervalTakePictureTask();
        }
        return sInstance;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventHandler(MessagePRS.At msgPrs) {
        Log.d(TAG, "IntervalTakePictureTask onEventHandler");
        boolean isEnable = ProtocolControl.get(IProtocolConfig.PRS.class).isEnableMode();
        if (!isEnable) {
            stop();
        } else {
            // The task is stopped first because execute does nothing while mIsRunning is set, so a
            // rerun without stop would keep the old interval.
            stop();
            runTask();
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onATPRSEventHandler(AT_RECPRS at) {
        // Only a change to parameters 2, 3 or 4 restarts the task. Changes to other parameters are
        // ignored.
        if (at.isParamsChanged(
                2,
                3,
                4
        )) {
            onEventHandler(null);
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
    protected void triggerResp(Object... objArr) {

    }

    @Override
    protected void execute() {
        boolean isEnable = ProtocolControl.get(IProtocolConfig.PRS.class).isEnableMode();
        if (!isEnable) {
            return;
        }

        if (!mIsRunning) {
            mIsRunning = true;
            //打开内置摄像头并进行检测
            InteriorCameraDetectManager.getInstance().powerOnCameraAndDetect();
            // The first tick comes 3 seconds after start, then one tick every configured picture
            // interval in seconds.
            sIntervalTakePictureDisposable = RxUtil.interval(
                    3L,
                    ProtocolControl.get(IProtocolConfig.PRS.class).getPictureInterval(),
                    TimeUnit.SECONDS
            ).subscribeOn(Schedulers.io()).subscribe(aLong -> {
                if (mCanTakePRS) {
                    CameraMediaEvent.post(0, System.currentTimeMillis());
                    Log.d(TAG, "--" + TAG + "-- start take a PRS Pic");
                }
            });
        }
    }

    @Override
    public void stop() {
        // Clearing the flag lets the next execute create a fresh interval with the current
        // configuration.
        mIsRunning = false;

        if (sIntervalTakePictureDisposable != null && !sIntervalTakePictureDisposable.isDisposed()) {
            sIntervalTakePictureDisposable.dispose();
        }
    }
}
