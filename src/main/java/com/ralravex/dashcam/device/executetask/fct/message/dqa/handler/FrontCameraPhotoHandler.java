/*
 * Handles control 1 of command 9016, the front-camera photo check. It subscribes to the default
 * EventBus, posts an FCTCameraEvent, and replies dqa_cammera1_ok from the background-thread
 * subscriber when a camera result arrives, unsubscribing as it does.
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import com.ralravex.dashcam.device.executetask.event.FCTCameraEvent;
import com.ralravex.dashcam.device.executetask.event.FCTCameraResultEvent;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.Handler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * <pre>
 *      desc   : 前置摄像头检测
 * </pre>
 */
@Handler(control = "1", value = "9016")
public class FrontCameraPhotoHandler extends DQAHandler {
    @Override
    public boolean deal() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // This request differs from the back-camera photo request only in the second argument: 0
        // here instead of 1. Unlike the back camera, it has no detection precheck.
        EventBus.getDefault().post(new FCTCameraEvent(FCTCameraEvent.Event.VDO, 0, 0));

        return true;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onFCTCameraResultEvent(FCTCameraResultEvent event) {
        logger.Log_e("FrontCameraPhotoHandler  --- onFCTCameraResultEvent: " + event.toString());
        // The handler unsubscribes on the first result of any content, so each request yields at
        // most one ok reply.
        EventBus.getDefault().unregister(this);
        send("dqa_cammera1_ok", true);
    }
}
