/*
 * Keeps one background thread that polls every 2 seconds and drives the GPIO night mode while the
 * back camera is recording or previewing. Inside a configured NVS night window, night mode is
 * forced on. Otherwise the light sensor reading is followed, and a switch happens only after
 * several consecutive polls disagree with the current state. execute starts the thread once, stop
 * ends it, and sleep forces night mode off.
 */
package com.ralravex.dashcam.device.carrecorder.task;

import android.util.Log;

import com.rensabex.Gpio;
import com.ralravex.dashcam.device.carrecorder.camera.RalraVexCameraOperator;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageNVS;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTask;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

public class NightModeTask extends BaseTask {
    private static final String TAG = "NightModeTask";
    private static NightModeTask sInstance;
    /**
     * The loop compares the running thread with this field, so once stop sets it to null the old
     * thread exits.
     */
    private volatile Thread mNightModeThread = null;
    private boolean mIsRunning = false;
    private boolean mIsNightMode = false;
    /**
     * Four consecutive differing polls are needed: polls one to three raise the count from 0 to 3,
     * and the fourth sees 3 and switches, about 8 seconds at the 2 second poll.
     */
    private static final short CONFIRM_COUNT = 3;
    private short mCurConfirmCount = 0;

    private static class SingleInstanceHolder {
        /**
         * Holder class, so the instance is created on first getInstance through JVM class
         * initialization.
         */
        private static final NightModeTask instance = new NightModeTask();
    }

    public static NightModeTask getInstance() {
        return SingleInstanceHolder.instance;
    }


    @Override
    protected void refreshParameter() {

    }

    @Override
    protected void execute() {
        // A repeated execute while the thread is running is ignored.
        if (mIsRunning) {
            return;
        }
        mIsRunning = true;

        mNightModeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mIsRunning && Thread.currentThread() == mNightModeThread) {
                    process();

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mNightModeThread.setName("NightModeThread");
        mNightModeThread.start();
    }

    @Override
    public void stop() {
        // Clear the flag before interrupting. The interrupted sleep is swallowed, so the loop ends
        // only because the flag is false or its thread is no longer the current one.
        mIsRunning = false;

        // The interrupt wakes the thread from its 2 second sleep, so it rechecks the loop
        // condition at once instead of sleeping out the full delay.
        if (mNightModeThread != null && !mNightModeThread.isInterrupted()) {
            mNightModeThread.interrupt();
            mNightModeThread = null;
        }
    }

    @Override
    protected void triggerResp(Object... objArr) {

    }

    /**
     * 退出夜间模式
     */
    public void sleep() {
        // The polling thread is not stopped, so the next poll can switch night mode on again if
        // its conditions hold.
        mIsNightMode = false;
        Gpio.getSharedGpio().setNightMode(mIsNightMode);
    }

    private void process() {
        //录像或预览中才会进行操作
        if (RalraVexCameraOperator.mIsBackRecording || RalraVexCameraOperator.mIsBackPreview) {
            //配置了NVS且在此时间段则为夜间模式
            if (ProtocolControl.get(IProtocolConfig.NVS.class).isEnable() && MessageNVS.At.isInNightTime()) {
                // Inside the NVS window night mode is only switched on. Leaving the window hands
                // control back to the sensor branch.
                if (!mIsNightMode) {
                    mIsNightMode = true;
                    Log.d(TAG, "switch night mode by NVS !!");
                    Gpio.getSharedGpio().setNightMode(mIsNightMode);
                }
            } else {//反之则由光线感应控制
                // The reading is used directly as the wanted night-mode value: it is compared with
                // mIsNightMode and assigned to it.
                boolean isAlsNeedDay = Gpio.getSharedGpio().isIRCUTNeedOn();
                // Any poll that agrees with the current state resets the count, so a switch needs
                // an unbroken run of disagreeing readings.
                if (isAlsNeedDay != mIsNightMode) {
                    //连续多次确认后再切换
                    if (mCurConfirmCount >= CONFIRM_COUNT) {
                        mCurConfirmCount = 0;
                        mIsNightMode = isAlsNeedDay;
                        Log.d(TAG, "switch night mode = " + mIsNightMode);
                        Gpio.getSharedGpio().setNightMode(mIsNightMode);
                    } else {
                        mCurConfirmCount++;
                    }
                } else {
                    //状态未切换,或中间出现中断状态则继续判断
                    mCurConfirmCount = 0;
                }
            }
        }
    }
}
