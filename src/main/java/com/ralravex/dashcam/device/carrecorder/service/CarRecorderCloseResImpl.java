/*
 * Shutdown listener for CloseResManager. It stops the SLP task manager, then polls once a second
 * until the event-video generator stops handling a video, and only then counts down the caller's
 * latch.
 */
package com.ralravex.dashcam.device.carrecorder.service;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.carrecorder.task.GenEventVideoTask;
import com.ralravex.dashcam.device.common.data.CloseResManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CarRecorderCloseResImpl implements CloseResManager.ICloseListener {

    private static final String TAG = "CarRecorderCloseRes";

    @Override
    public void closeRes(CountDownLatch cd) {
        LoggerUtil.e("0903", TAG, "Close res");
        SLPTaskManager.getInstance().stopTask();
        // An interrupt is only logged and the loop polls again, so the method never returns while
        // a video is still being handled.
        while (GenEventVideoTask.getInstance(Utils.getApp()).isHandlingVideo()) {
            try {
                TimeUnit.MILLISECONDS.sleep(1000L);//wait carRecorder sleep
            } catch (InterruptedException e) {
                LoggerUtil.e("0903", TAG, "error wait carRecorder to sleep!!!");
            }
        }
        if (cd != null) {
            cd.countDown();
        }
        LoggerUtil.e("0903", TAG, "Close res completed");
    }
}
