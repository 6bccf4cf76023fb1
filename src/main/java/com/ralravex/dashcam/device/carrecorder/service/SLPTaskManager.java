/*
 * Closes whichever of the camera operator's back ("1") and front ("0") cameras are open, then
 * blocks the calling thread for 8 s if it closed any. It is a lazily created singleton.
 */
package com.ralravex.dashcam.device.carrecorder.service;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.carrecorder.camera.RalraVexCameraOperator;

import java.util.concurrent.TimeUnit;

public class SLPTaskManager {

    private static final String TAG = "SLPTaskManager";

    private SLPTaskManager() {

    }

    /**
     * The holder class is loaded on the first call, which gives lazy, thread-safe creation without
     * locking.
     */
    public static SLPTaskManager getInstance() {
        return SingleInstanceHolder.instance;
    }


    public void stopTask() {
        boolean callBackCamera = false;
        boolean callFrontCamera = false;
        if (RalraVexCameraOperator.getInstance(Utils.getApp()).isBackCameraOpening()) {
            RalraVexCameraOperator.getInstance(Utils.getApp()).closeCamera("1");
            callBackCamera = true;
        }
        if (RalraVexCameraOperator.getInstance(Utils.getApp()).isFrontCameraOpening()) {
            RalraVexCameraOperator.getInstance(Utils.getApp()).closeCamera("0");
            callFrontCamera = true;
        }
        // The sleep runs only when at least one close was requested; an interrupt ends it early.
        if (callBackCamera || callFrontCamera) {
            try {
                LoggerUtil.e("0903", TAG, "turn off camera, wait 8s");
                TimeUnit.SECONDS.sleep(8);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private static class SingleInstanceHolder {
        private static final SLPTaskManager instance = new SLPTaskManager();
    }
}
